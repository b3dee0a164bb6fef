/*
 * Runs a manual edge-touch check on the edge sub window. A single grid column is drawn into an
 * off-screen bitmap, and each row must be touched once with a stylus and once with a finger.
 * onCreate first checks whether the test applies, then sizes the grid, allocates the per-row state
 * and only then builds MyView, whose constructor reads those sizes. MyView turns touch events into
 * strokes and, through drawRect, into per-row marks in sidedraw; once isPassSide reports every row
 * done, the next in-range touch finishes the activity. The Pass, Fail or Skip button reports the
 * verdict string and the GD result through setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailSubWindow;

/**
 * [Cocktail bar test] Handle the entire test flow of Edge Touch test.
 */
@DiagnosticsUnitAnno(DiagCode = "AI4", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Touch_Edge extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_Touch_Edge";

    /**
     * Last verdict, one of "na", "pass", "fail" or "skip"; it is appended to "TouchEdge||" for
     * sendDiagResult.
     */
    private String mTotalResult;
    private String mTestCase;

    /**
     * Grid row and column counts. setGridSizebyModel replaces these defaults before any array is
     * allocated, and every array size and cell size below is derived from them.
     */
    private int HEIGHT_BASIS = 24;
    private int WIDTH_BASIS = 17;

    private int HEIGHT_BASIS_CROSS = 0;
    private int WIDTH_BASIS_CROSS = 0;

    private final int REQUEST_GHOST_TEST = 0;

    private boolean[][] draw;
    private boolean[][] isDrawArea;		 // draw area around of Matrix
    private boolean[] drawCross;
    /**
     * Per-row touch marks for the edge column: index 0 is set by a stylus touch and index 1 by a
     * finger touch, and a row counts as done only when both are true.
     */
    private boolean[][] sidedraw;
    /**
     * Guards the finish path in drawRect so it runs once; it goes from 0 to 1 on the first touch
     * after all rows are done.
     */
    private int passFlag = 0;
    /**
     * Target cell edge in millimetres, used by setGridSizebyModel when the model supplies no
     * channel count.
     */
    private int SIZE_RECT = 4;
    private String mTSPHover;
    private int mTopmostOfMatrix, mBottommostOfMatrix, mLeftmostOfMatrix, mRightmostOfMatrix;

    private long mCurrentTime = 0;
    /**
     * Width in pixels of the edge sub window. MyView uses it as the right edge of the grid column,
     * and getResultImage uses it as the x offset of the edge capture.
     */
    protected int COCKTAIL_BAR_SIZE = 190;
    protected int KEY_TIMER_EXPIRED = 1;        // Timer ID
    protected int MILLIS_IN_SEC = 1000;            // 1second value
    protected int KEY_TIMEOUT = 2;                // Timeout second

    private Handler mHandler = new Handler();

    private boolean remoteCall = false;
    private boolean mIsPressedBackkey = false;
    private boolean dialog_showing = false;


    private boolean isTouchAction_pass_hovering = true;
    private boolean isNotGhostCheck = false;
    /**
     * Starts true and is set false in onCreate so that drawRect records side touches; drawRect
     * sets it back to true once isPassSide succeeds, after which touches take the finish path
     * instead.
     */
    private boolean issideDrawDone = true;

    private int mOldHoveringSetting = 0;
    private int DELAY_RESULT = 1;

    /**
     * Takes the column and row counts from the model's touch-panel channel counts, falling back to
     * cells of about SIZE_RECT millimetres when a lookup returns a negative value. applyDimension
     * converts 4 mm to pixels for the display density: if that is 80 px and the height is 2560 px,
     * HEIGHT_BASIS becomes 2560 / 80 + 1 = 33, with the + 1 adding a cell for any truncated
     * remainder.
     */
    private void setGridSizebyModel() {
        Resources r = this.getResources();
        float dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, SIZE_RECT, r.getDisplayMetrics());
        WIDTH_BASIS = Support.instance().GetIntById("TSP_X_AXIS_CHANNEL");
        if (WIDTH_BASIS < 0)
            WIDTH_BASIS = ((int) (getWindowManager().getDefaultDisplay().getWidth() / dpi)) + 1;

        HEIGHT_BASIS = Support.instance().GetIntById("TSP_Y_AXIS_CHANNEL");
        if (HEIGHT_BASIS < 0)
            HEIGHT_BASIS = ((int) (getWindowManager().getDefaultDisplay().getHeight() / dpi)) + 1;
    }

    /**
     * Allocates the grid arrays for the current HEIGHT_BASIS and WIDTH_BASIS, so it must run after
     * setGridSizebyModel. sidedraw gets one entry per row for each of the two input types, and the
     * border bounds set here are read by isNeededCheck.
     */
    private void initGridSettings() {
        draw = new boolean[HEIGHT_BASIS][WIDTH_BASIS];
        isDrawArea = new boolean[HEIGHT_BASIS][WIDTH_BASIS];        // memory area for area of Matrix
        mTopmostOfMatrix = 0;
        mBottommostOfMatrix = HEIGHT_BASIS - 1;
        mLeftmostOfMatrix = 0;
        mRightmostOfMatrix = WIDTH_BASIS - 1;

        sidedraw = new boolean[2][HEIGHT_BASIS];
    }

    /**
     * Reads the RemoteCall extra, defaulting to false; when it is true, drawRect sets RESULT_OK
     * before finishing.
     */
    private void decideRemote() {
        Intent intent = getIntent();
        remoteCall = intent.getBooleanExtra("RemoteCall", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class's handleOnCreate returns true, none of the test setup below runs.
        if (handleOnCreate()) return;

        String EdgeTouch = Support.instance().GetStringById("EGDE_TOUCH");
        Log.i(TAG, "++++++++++ Edge touch = " + EdgeTouch);
        // The test is reported as not applicable when the diagnostic code is excluded or the
        // EGDE_TOUCH support value is anything other than the string "true", null included. The
        // result is still sent and the GD result set after finish, because finish only requests
        // the activity's end.
        if (isExceptedTest(this.getDiagCode()) || !"true".equals(EdgeTouch)) {
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            mTotalResult = "na";
            String result = "TouchEdge||" + mTotalResult;
            this.finish();
            sendDiagResult(result);
            Log.i(TAG, "[total count] na");
            setGdResult(ResultType.NA);
            return;
        } else {
            Log.i(TAG, " Edge touch Enter = " + EdgeTouch);
        }

        decideRemote();

        // Must be false before MyView receives touches; otherwise drawRect skips recording rows.
        issideDrawDone = false;
        // Order matters here: grid sizes first, then the arrays, then MyView, whose constructor
        // divides the screen size by HEIGHT_BASIS and WIDTH_BASIS.
        setGridSizebyModel();
        initGridSettings();
        myView = new MyView(this);
        setContentView(R.layout.touch_edge);
        // The grid view goes into the edge sub window, while the main window shows the touch_edge
        // layout with the title and guide text.
        SlookCocktailSubWindow.setSubContentView(this, myView);
        setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_EDGE_TOUCH),
                getResources().getString(R.string.IDS_INPUT_SUB_EDGE_TOUCH_GUIDE));
        this.setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);

        LinearLayout displayDistortedLayout = (LinearLayout) findViewById(R.id.displayDistortedLayout);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Marks the border cells in isDrawArea using the bounds set in initGridSettings.
        fillUpMatrix();
    }

    /**
     * True for a cell on the outer ring, meaning the top or bottom row or the leftmost or
     * rightmost column; in a 3x3 grid only the centre cell (1,1) is false.
     */
    private boolean isNeededCheck(int h, int w) {
        return h == mTopmostOfMatrix ||
                h == mBottommostOfMatrix ||
                w == mLeftmostOfMatrix ||
                w == mRightmostOfMatrix;
    }

    private void fillUpMatrix() {
        for (int h = 0; h < HEIGHT_BASIS; ++h) {
            for (int w = 0; w < WIDTH_BASIS; ++w) {
                if (isNeededCheck(h, w)) {
                    isDrawArea[h][w] = true;
                } else {
                    isDrawArea[h][w] = false;
                }
            }
        }
    }

    /**
     * Leaving the foreground ends the test activity instead of keeping it for a later resume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Checks every row for both a stylus mark and a finger mark and returns false if any row lacks
     * either. It keeps scanning after a miss, and with zero rows it returns true.
     */
    private boolean isPassSide() {
        boolean ret = true;
        for (int i = 0; i < HEIGHT_BASIS; i++) {
            if (!sidedraw[0][i] || !sidedraw[1][i]) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Draws the edge grid and touch traces into an off-screen RGB_565 bitmap and copies that
     * bitmap in onDraw. The touch handlers paint into the bitmap and invalidate only the changed
     * region, while drawRect also updates the activity's sidedraw, issideDrawDone and passFlag.
     */
    public class MyView extends View {

        private Bitmap mMatrixBitmap;
        private Canvas mMatrixCanvas;

        /**
         * Previous and current touch points, shared by the stylus path in drawByEvent and by the
         * draw_down, draw_move and draw_up handlers.
         */
        private float mPreTouchedX = 0;
        private float mPreTouchedY = 0;
        private float mTouchedX = 0;
        private float mTouchedY = 0;
        private float col_height = 0;
        private float col_width = 0;
        private float mWidthCross = 0;
        private float mWidthBetween = 0;
        private float mHeightCross = 0;
        /**
         * Set on ACTION_DOWN and cleared on ACTION_UP; move and up events draw only while it is
         * set.
         */
        private boolean isTouchDown;
        private int mScreenWidth, mScreenHeight;
        /**
         * Right edge x of the single grid column, equal to COCKTAIL_BAR_SIZE.
         */
        private int m2ndScreenWidth;
        private Paint mLinePaint, mLinePaint_Fail, mTouchPaint, mClickPaint, mDualPaint, mEmptyPaint, mSPenLinePaint;
        /**
         * Reset on every event and read by drawRect to decide whether a touch marks the stylus
         * slot or the finger slot of a row.
         */
        private boolean isPen;

        Context mContext = null;

        public MyView(Context context) {
            super(context);

            setKeepScreenOn(true);
            mContext = context;
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            m2ndScreenWidth = COCKTAIL_BAR_SIZE;
            mScreenWidth = size.x;
            mScreenHeight = size.y;

            // The canvas paints into mMatrixBitmap, so all drawing persists between frames and
            // onDraw only copies it; the bitmap starts white so the grid and fills show against
            // it.
            Bitmap process = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
            mMatrixBitmap = Bitmap.createScaledBitmap(process, mScreenWidth, mScreenHeight, false);
            mMatrixCanvas = new Canvas(mMatrixBitmap);

            mMatrixCanvas.drawColor(Color.WHITE);

            // Cell size in pixels: for example, a 2560 px tall screen with 32 rows gives 80 px
            // rows.
            col_height = (float) mScreenHeight / HEIGHT_BASIS;
            mWidthBetween = col_width = (float) mScreenWidth / WIDTH_BASIS;
            setPaint();
            initRect();
            isTouchDown = false;
        }

        /**
         * Prepares the paints. There are thin black strokes for finger lines and points, thicker
         * strokes for stylus lines, yellow fills for stylus cells, magenta fills for finger cells
         * and green for rows completed by both tools. The yellow and magenta fills use
         * AvoidXfermode in TARGET mode keyed on white, and mDualPaint gets its key at each use in
         * drawRect.
         */
        private void setPaint() {
            mLinePaint = new Paint();
            mLinePaint.setAntiAlias(true);
            mLinePaint.setDither(true);
            mLinePaint.setColor(Color.BLACK);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeJoin(Paint.Join.ROUND);
            mLinePaint.setStrokeCap(Paint.Cap.SQUARE);
            mLinePaint.setStrokeWidth(2);
            mLinePaint.setColor(Color.BLACK);

            mSPenLinePaint = new Paint();
            mSPenLinePaint.setAntiAlias(true);
            mSPenLinePaint.setDither(true);
            mSPenLinePaint.setColor(Color.BLACK);
            mSPenLinePaint.setStyle(Paint.Style.STROKE);
            mSPenLinePaint.setStrokeJoin(Paint.Join.ROUND);
            mSPenLinePaint.setStrokeCap(Paint.Cap.SQUARE);
            mSPenLinePaint.setStrokeWidth(5);
            mSPenLinePaint.setColor(Color.BLACK);

            mDualPaint = new Paint();
            mDualPaint.setAntiAlias(false);
            mDualPaint.setStyle(Paint.Style.FILL);
            mDualPaint.setColor(Color.GREEN);

            mEmptyPaint = new Paint();
            mEmptyPaint.setAntiAlias(false);
            mEmptyPaint.setColor(Color.WHITE);

            mTouchPaint = new Paint();
            mTouchPaint.setAntiAlias(false);
            mTouchPaint.setStyle(Paint.Style.FILL);
            mTouchPaint.setColor(Color.YELLOW);
            mTouchPaint.setXfermode(new AvoidXfermode(Color.WHITE, 255, AvoidXfermode.Mode.TARGET));


            mClickPaint = new Paint();
            mClickPaint.setAntiAlias(false);
            mClickPaint.setStyle(Paint.Style.FILL);
            mClickPaint.setColor(Color.MAGENTA);
            mClickPaint.setXfermode(new AvoidXfermode(Color.WHITE, 255, AvoidXfermode.Mode.TARGET));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mMatrixBitmap, 0, 0, null);
        }

        /**
         * Stylus events go through drawByEvent first and then through the same switch as finger
         * events, with isPen still true. A stylus touch is therefore recorded by the first
         * drawRect call, and the second call finds its row already marked. Only pointer 0's tool
         * type is checked, and every event is consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            isPen = false;

            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                isPen = true;
                drawByEvent(event);
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    draw_down(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    draw_move(event);
                    break;
                case MotionEvent.ACTION_UP:
                    draw_up(event);
                    break;
            }

            return true;
        }

        /**
         * Stylus variant of the down, move and up handlers, filling cells with mTouchPaint and
         * drawing strokes with mSPenLinePaint. It writes the same touch fields and isTouchDown
         * that the finger handlers then read.
         */
        private void drawByEvent(MotionEvent event) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mTouchedX = event.getX();
                    mTouchedY = event.getY();

                    drawRect(mTouchedX, mTouchedY, mTouchPaint);

                    isTouchDown = true;
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (isTouchDown) {
                        // Batched historical samples are replayed in order, so a fast stroke marks
                        // every row it passes and draws connected segments rather than jumping to
                        // the latest point.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            mPreTouchedX = mTouchedX;
                            mPreTouchedY = mTouchedY;
                            mTouchedX = event.getHistoricalX(i);
                            mTouchedY = event.getHistoricalY(i);

                            drawRect(mTouchedX, mTouchedY, mTouchPaint);
                            drawLine(mPreTouchedX, mPreTouchedY, mTouchedX, mTouchedY, mSPenLinePaint);
                        }
                        mPreTouchedX = mTouchedX;
                        mPreTouchedY = mTouchedY;
                        mTouchedX = event.getX();
                        mTouchedY = event.getY();

                        drawRect(mTouchedX, mTouchedY, mTouchPaint);
                        drawLine(mPreTouchedX, mPreTouchedY, mTouchedX, mTouchedY, mSPenLinePaint);

                        isTouchDown = true;
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (isTouchDown) {
                        mPreTouchedX = mTouchedX;
                        mPreTouchedY = mTouchedY;
                        mTouchedX = event.getX();
                        mTouchedY = event.getY();
                        // A release at exactly the last recorded point is treated as a tap and
                        // leaves a dot.
                        if (mPreTouchedX == mTouchedX && mPreTouchedY == mTouchedY) {
                            drawPoint(mTouchedX, mTouchedY, mLinePaint);
                        }
                        isTouchDown = false;
                    }
                }
                break;
            }
        }

        /**
         * Starts a stroke: stores the point, fills its cell with mClickPaint (drawRect records the
         * row) and enables move handling.
         */
        private void draw_down(MotionEvent event) {
            mTouchedX = event.getX();
            mTouchedY = event.getY();

            drawRect(mTouchedX, mTouchedY, mClickPaint);

            isTouchDown = true;
        }

        /**
         * Same replay as the stylus path, but with mClickPaint fills and the thin mLinePaint. The
         * last sample drawn is the event's current position, which leaves mTouchedX and mTouchedY
         * ready as the start of the next segment.
         */
        private void draw_move(MotionEvent event) {

            if (isTouchDown) {
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPreTouchedX = mTouchedX;
                    mPreTouchedY = mTouchedY;
                    mTouchedX = event.getHistoricalX(i);
                    mTouchedY = event.getHistoricalY(i);

                    drawRect(mTouchedX, mTouchedY, mClickPaint);
                    drawLine(mPreTouchedX, mPreTouchedY, mTouchedX, mTouchedY, mLinePaint);
                }
                mPreTouchedX = mTouchedX;
                mPreTouchedY = mTouchedY;
                mTouchedX = event.getX();
                mTouchedY = event.getY();

                drawRect(mTouchedX, mTouchedY, mClickPaint);
                drawLine(mPreTouchedX, mPreTouchedY, mTouchedX, mTouchedY, mLinePaint);

                isTouchDown = true;
            }
        }

        /**
         * Ends the stroke; clearing isTouchDown means later moves without a new down draw nothing.
         */
        private void draw_up(MotionEvent event) {
            if (isTouchDown) {
                mPreTouchedX = mTouchedX;
                mPreTouchedY = mTouchedY;
                mTouchedX = event.getX();
                mTouchedY = event.getY();
                if (mPreTouchedX == mTouchedX && mPreTouchedY == mTouchedY) {
                    drawPoint(mTouchedX, mTouchedY, mLinePaint);
                }
                isTouchDown = false;
            }
        }

        /**
         * Draws into the bitmap and invalidates only the segment's bounding box, padded by 6 px on
         * each side to cover the 2 px and 5 px stroke widths. For example, a line from (10,20) to
         * (30,5) invalidates (4,-1) to (36,26).
         */
        private void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            mMatrixCanvas.drawLine(x1, y1, x2, y2, paint);
            invalidate(new Rect((int) Math.min(x1, x2) - 6, (int) Math.min(y1, y2) - 6, (int) Math.max(x1, x2) + 6, (int) Math.max(y1, y2) + 6));
        }

        /**
         * Marks a tap with a dot and repaints a 12 px square around it.
         */
        private void drawPoint(float x1, float y1, Paint paint) {
            mMatrixCanvas.drawPoint(x1, y1, mLinePaint);
            invalidate(new Rect((int) x1 - 6, (int) y1 - 6, (int) x1 + 6, (int) y1 + 6));
        }

        /**
         * Draws the empty grid: HEIGHT_BASIS + 1 horizontal row boundaries from top to bottom,
         * each one cell width long and ending at m2ndScreenWidth, plus the column's left border.
         * Row y positions are truncated to int so they line up with the fills in drawRect.
         */
        private void initRect() {
            float height = (float) mScreenHeight / HEIGHT_BASIS;
            float width = (float) mScreenWidth / WIDTH_BASIS;

            Paint p1 = new Paint();
            p1.setColor(Color.BLACK);

            p1.setColor(Color.BLACK);
            Paint p4 = new Paint();
            p4.setColor(Color.BLACK);
            p4.setStyle(Paint.Style.STROKE);

            for (int i = 0; i <= HEIGHT_BASIS; i++) {
                mMatrixCanvas.drawLine(m2ndScreenWidth - width, (int) (i * height), m2ndScreenWidth, (int) (i * height), p1);
            }
            mMatrixCanvas.drawLine(m2ndScreenWidth - width, 0, m2ndScreenWidth - width, mScreenHeight, p1);

        }

        /**
         * Maps a touch point to a grid cell and updates the row state. The row is y / height
         * truncated, so with 80 px rows y = 250 gives row 3 starting at h = 240. Points past the
         * last row or column are ignored, and truncation toward zero maps small negative offsets
         * to index 0.
         */
        private void drawRect(float x, float y, Paint paint) {
            float height = (float) mScreenHeight / HEIGHT_BASIS;
            float width = (float) mScreenWidth / WIDTH_BASIS;

            int wstartnum = (int) (x / width);
            int hstartnum = (int) (y / height);

            float h = hstartnum * height;

            if (hstartnum <= HEIGHT_BASIS - 1 && wstartnum <= WIDTH_BASIS - 1) {
                // While rows are still pending, only touches outside the first column (x of at
                // least one cell width) are recorded. A first mark on a row uses the paint given
                // by the caller.
                if (!issideDrawDone && wstartnum > 0) {
                    if (!sidedraw[0][hstartnum] && !sidedraw[1][hstartnum]) { // Not Touched
                        if (isPen) {
                            sidedraw[0][hstartnum] = true;
                            sidedraw[1][hstartnum] = false;
                        } else {
                            sidedraw[0][hstartnum] = false;
                            sidedraw[1][hstartnum] = true;
                        }

                        // Fills the row's cell in the edge column starting 1 px below the grid
                        // line so the line stays visible, then repaints it with a 1 px margin.
                        if ((sidedraw[0][hstartnum] || sidedraw[1][hstartnum]) && !issideDrawDone) {
                            mMatrixCanvas.drawRect(m2ndScreenWidth - width, (int) h + 1, m2ndScreenWidth, (int) (h + height), paint);
                            invalidate(new Rect((int) (m2ndScreenWidth - width - 1), (int) (h - 1), m2ndScreenWidth, (int) (h + height + 1)));
                        }
                    } else if (sidedraw[0][hstartnum] || sidedraw[1][hstartnum]) {    // Touched Already!
                        if ((isPen == false && sidedraw[0][hstartnum])) {
                            sidedraw[1][hstartnum] = true;

                            mDualPaint.setXfermode(new AvoidXfermode(Color.YELLOW, 255, AvoidXfermode.Mode.TARGET));
                            paint = mDualPaint;
                        } else if ((isPen == true && sidedraw[1][hstartnum])) {
                            sidedraw[0][hstartnum] = true;

                            mDualPaint.setXfermode(new AvoidXfermode(Color.MAGENTA, 255, AvoidXfermode.Mode.TARGET));
                            paint = mDualPaint;
                        }

                        if (sidedraw[0][hstartnum] && sidedraw[1][hstartnum] && !issideDrawDone) {
                            mMatrixCanvas.drawRect(m2ndScreenWidth - width, (int) h + 1, m2ndScreenWidth, (int) (h + height), paint);
                            invalidate(new Rect((int) (m2ndScreenWidth - width - 1), (int) (h - 1), m2ndScreenWidth, (int) (h + height + 1)));
                        }

                        // Completion is checked only here, because a row can only become complete
                        // on its second kind of touch.
                        if (isPassSide()) {
                            issideDrawDone = true;
                        }
                    }
                } else if (issideDrawDone && passFlag == 0) {
                    passFlag++;

                    if (remoteCall) {
                        setResult(Activity.RESULT_OK);
                    }

                    finish();
                }
            }
        }
    }

    /**
     * Created in onCreate after the grid is set up; getResultImage reads it to capture the edge
     * window.
     */
    MyView myView = null;

    boolean isMenu = false;

    // clears the back key pressed flag when the timer expires
    protected Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == KEY_TIMER_EXPIRED) {
                mIsPressedBackkey = false;
            }
        }
    };

    /**
     * Schedules KEY_TIMER_EXPIRED after KEY_TIMEOUT * MILLIS_IN_SEC = 2 * 1000 = 2000 ms, when
     * mTimerHandler clears mIsPressedBackkey.
     */
    protected void startTimer() {
        mTimerHandler.sendEmptyMessageDelayed(KEY_TIMER_EXPIRED, KEY_TIMEOUT * MILLIS_IN_SEC);
    }

    /**
     * Each result button shows a toast, stores the verdict in mTotalResult, sends "TouchEdge||"
     * plus the verdict and records the matching GD result, with Skip mapping to USKIP. Any other
     * view goes to the base class. Only Pass captures the screen first, passing the composite
     * image and 540 to Utils.bitmapToByteArray.
     */
    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pass:
                Bitmap screenshot = getResultImage();
                Utils.bitmapToByteArray(screenshot, 540);

                Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass";
                sendDiagResult("TouchEdge||" + mTotalResult);
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                Log.i(TAG, "EdgeTouch test finish : pass");
                break;

            case R.id.btn_fail:
                Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail";
                sendDiagResult("TouchEdge||" + mTotalResult);
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                Log.i(TAG, "EdgeTouch test finish : fail");
                break;

            case R.id.btn_skip:
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "EdgeTouch test finish : Skip");
                mTotalResult = "skip";
                sendDiagResult("TouchEdge||" + mTotalResult);
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(view);
                break;
        }
    }


    /**
     * Builds a full-screen ARGB_8888 image by drawing the main window's drawing cache at the
     * origin and the edge window's cache offset to the right. Any exception is caught without
     * logging, and the bitmap built so far is returned; this is null if the allocation itself
     * threw.
     */
    public Bitmap getResultImage() {
        Bitmap bitmap = null;
        try {
            // Get Screen Size
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // get view
            View webview = findViewById(android.R.id.content).getRootView();
            webview.setDrawingCacheEnabled(true);
            Bitmap firstScreen = webview.getDrawingCache();

            View cocktailBarView = myView.getRootView();
            cocktailBarView.setDrawingCacheEnabled(true);
            Bitmap firstScreenCocktailBar = cocktailBarView.getDrawingCache();

            // cocktail bar is drawn at the right edge of the screen
            int top = size.x - COCKTAIL_BAR_SIZE;

            canvas.drawBitmap(firstScreen, 0, 0, null);
            // The variable named top is used as an x offset: on a 1440 px wide display the edge
            // image starts at x = 1440 - 190 = 1250.
            canvas.drawBitmap(firstScreenCocktailBar, top, 0, null);

        } catch (Exception e) {
        }

        return bitmap;
    }


    /**
     * Builds the GD result record with domain "AI", test case "TouchEdge", the result's string
     * form and an empty error code, then hands it with the diagnostic code to the base setResult.
     */
    private void setGdResult(ResultType result) {
        String domainEnglish = "AI";
        String testCaseEnglish = "TouchEdge";
        String testCaseResult = Utils.getResultString(result);
        GdResultTxt gdResultTxt = new GdResultTxt(domainEnglish, testCaseEnglish, testCaseResult);

        String errorCode = "";
        GdResultTxtBuilder builder = new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), errorCode, gdResultTxt);

        setResult(result, builder);
    }

    /**
     * Any GD exception is reported as not applicable.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * Routes the base class's three-argument form to the local builder; the bundle and the field
     * id are not used.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int declaredFieldId) {
        setGdResult(result);
    }

}
