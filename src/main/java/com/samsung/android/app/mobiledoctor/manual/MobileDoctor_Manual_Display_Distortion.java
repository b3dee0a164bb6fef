/*
 * Runs a manual display-distortion check. It shows a grid image stretched to the screen inside a
 * custom ImageView, and the user inspects the grid by dragging it with one finger or pinching it
 * with two, with a marker bitmap drawn under each finger. onCreate sets up the screen and builds
 * the view through drawGridImage; on a sub display that step waits until onConfigurationChanged
 * reports device type 0. After every touch event, matrixTurning clamps the image matrix to the
 * view. A pass, fail or skip tap records the result through setGdResult, finishes the activity and
 * sends "DisplayDistortion||" followed by the lowercase result word.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;
import com.samsung.android.compat.SemCompat;

/**
 * Registered as manual diagnostic AF1 with Repair disabled; the two-letter "AF" is reused as the
 * category in setGdResult.
 */
@DiagnosticsUnitAnno(DiagCode = "AF1", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Display_Distortion extends MobileDoctorBaseActivity {

    private final static String TAG = "Display_Distortion";

    boolean isMenu = false;
    /**
     * Stays null until drawGridImage runs, which on a sub display only happens after a
     * configuration change.
     */
    MobileDoctor_Check_DisplayDistortView displayDistortedView;
    /**
     * Lowercase result word ("pass", "fail", "skip" or "na") appended to the message passed to
     * sendDiagResult.
     */
    private String mTotalResult = null;
    /**
     * Set only when onCreate ran on a sub display; onConfigurationChanged clears it before
     * drawing, so the deferred grid is built at most once.
     */
    boolean isNeedToDrawGrid = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports that creation was already handled, no layout or grid is set
        // up.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.display_distort);

        // An excepted diag code ends the test immediately with an NA result, before any title or
        // grid is shown.
        if (isExceptedTest(getDiagCode())) {
            doNA();
            return;
        }

        setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION), getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION_GUIDE));
        // The popup starts in FAIL style; the view switches it to PASS_FAIL only when a second
        // finger is lifted in ACTION_POINTER_UP.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On a sub display the grid is not drawn yet, because the sizes would belong to the wrong
        // screen.
        if (isSubDisplay() == false) {
            drawGridImage(Common.getDeviceWidth(this), Common.getDeviceHeight(this));
        } else {
            isNeedToDrawGrid = true;
        }
    }

    /**
     * Builds the zoomable view and fills it with the grid bitmap scaled to width by height, then
     * adds it to the layout.
     */
    private void drawGridImage(int width, int height) {
        Log.i(TAG, "width=" + width + ",height=" + height + ".");

        LinearLayout mainLayout = findViewById(R.id.displayDistortedLayout);
        displayDistortedView = new MobileDoctor_Check_DisplayDistortView(this);
        displayDistortedView.isZoom = false;

        // On O_MR1 and later the window goes immersive, and the passed sizes are replaced by the
        // real display metrics, so the grid also covers the bar areas.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            try {
                getWindow().getDecorView();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);

                // getRealMetrics includes system decoration areas, so these sizes can be larger
                // than the ones passed in.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                height = displayMetrics.heightPixels;
                width = displayMetrics.widthPixels;

                Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Throws NoSuchFieldError where the cutout mode field does not exist
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } catch (NoSuchFieldError e) {
                Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            }
        }

        Bitmap grid = BitmapFactory.decodeResource(getResources(), R.drawable.grid);
        // The scale ignores aspect ratio: a grid resource of any shape becomes exactly width by
        // height, for example 1080 by 2400.
        Bitmap sgrid = Bitmap.createScaledBitmap(grid, width, height, true);
        // Calling this before addView runs init while the view still has zero size; onLayout
        // repeats init later with the real size.
        displayDistortedView.setImageBitmap(sgrid);
        mainLayout.addView(displayDistortedView);
    }

    /**
     * Returns false on SEP API levels below 2802; otherwise true only when the configuration's
     * display device type equals 5.
     */
    private boolean isSubDisplay() {
        if (SEPVerManager.getSEPApiVer() < 2802)
            return false;

        Configuration configuration = getResources().getConfiguration();
        int devicetype = SemCompat.semDisplayDeviceType(configuration);
        if (devicetype == 5)
            return true;

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Device type 0 triggers the deferred drawing, using the sizes read at that moment.
        if(SemCompat.semDisplayDeviceType(newConfig) == 0){
            if(isNeedToDrawGrid){
                isNeedToDrawGrid = false;
                drawGridImage(Common.getDeviceWidth(this), Common.getDeviceHeight(this));
            }
        }
    }

    @Override
    public void mOnClick(View v) {

        // Only the pass, fail and skip buttons end the test; any other view goes to the base
        // handler and returns without finishing.
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);

                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);

                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);

                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        String msg = "DisplayDistortion||" + mTotalResult;
        Log.i(TAG, "DisplayDistortion Test Finish");
        // finish is called before sendDiagResult, as in doNA.
        finish();
        sendDiagResult(msg);
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Both the text entry and the builder carry the same result string from
        // Utils.getResultString.
        GdResultTxt resultTxt = new GdResultTxt("AF", "Distort", Utils.getResultString(resultType));

        setResult(resultType, new GdResultTxtBuilder(this,
                Utils.getResultString(resultType),
                getDiagCode(),
                "",
                resultTxt));
    }

    /**
     * Any exception reported by the GD layer is recorded as NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and error code are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdResult, int error) {
        setGdResult(resultType);
    }

    /**
     * Records NA and ends the test without showing the grid; onCreate calls it for excepted diag
     * codes.
     */
    private void doNA() {
        mTotalResult = "na";
        setGdResult(Defines.ResultType.NA);

        Log.i(TAG, "[total count] NA");
        String msg = "DisplayDistortion||" + mTotalResult;
        finish();
        sendDiagResult(msg);
    }

    /**
     * Always returns false, whatever the device info or bundle.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        return false;
    }

    /**
     * ImageView that draws through an image matrix. Touch events drive drag and pinch zoom, marker
     * bitmaps are drawn at the finger positions, and every matrix change is clamped by
     * matrixTurning.
     */
    public class MobileDoctor_Check_DisplayDistortView extends ImageView implements View.OnTouchListener {
        private final static int NONE = 0;
        private final static int DRAG = 1;
        private final static int ZOOM = 2;

        /**
         * Select which view dimension the image is fitted to when it is larger than the view.
         */
        private final static int WIDTH = 0;
        private final static int HEIGHT = 1;

        /**
         * Screen-sized ARGB_8888 overlay drawn last at 0,0; it is created transparent and nothing
         * draws into it.
         */
        private Bitmap bitmap;
        private Paint mBitmapPaint;

        /**
         * matrix is the live transform. savedMatrix is the snapshot taken when a gesture starts.
         * savedMatrix2 is the last matrix accepted by matrixTurning and is used to undo an
         * over-zoom.
         */
        private Matrix matrix = new Matrix();
        private Matrix savedMatrix = new Matrix();
        private Matrix savedMatrix2 = new Matrix();
        private int mode = NONE;

        private PointF start = new PointF();
        private PointF mid = new PointF();
        /**
         * Finger spacing at the second pointer-down; it is the denominator of the zoom scale.
         */
        private float oldDist = 1f;

        private boolean isInit = false;
        ImageView image = null;
        private Bitmap bitmap_01;
        private Bitmap bitmap_02;
        /**
         * -200 places each marker centre off screen, so the markers stay hidden until a touch
         * moves them.
         */
        float mX1 = -200, mX2 = -200, mY1 = -200, mY2 = -200;
        private boolean bMultiTouch = false;
        public boolean isZoom = false;

        /**
         * Registers the view as its own touch listener and sets MATRIX scale type, so
         * setImageMatrix controls placement.
         */
        public MobileDoctor_Check_DisplayDistortView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.setOnTouchListener(this);
            this.setScaleType(ScaleType.MATRIX);
        }

        public MobileDoctor_Check_DisplayDistortView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);

        }

        /**
         * Both markers load the same resource; the overlay bitmap takes its size from the
         * context's device width and height.
         */
        public MobileDoctor_Check_DisplayDistortView(Context context) {
            this(context, (AttributeSet) null);

            this.setOnTouchListener(this);
            this.setScaleType(ScaleType.MATRIX);

            bitmap = Bitmap.createBitmap(Common.getDeviceWidth(context), Common.getDeviceHeight(context), Bitmap.Config.ARGB_8888);

            bitmap_01 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);
            bitmap_02 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        /**
         * getWidth and getHeight are zero before the first layout, so init runs here once, the
         * first time real sizes exist.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (!isInit) {
                init();
                isInit = true;
            }
        }

        /**
         * super.onDraw paints the grid through the image matrix; the markers are then centered on
         * the stored finger points, the second only during multi-touch, and the overlay is drawn
         * last.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawColor(Color.TRANSPARENT);

            if (bMultiTouch) {
                canvas.drawBitmap(bitmap_01, mX1 - (bitmap_01.getWidth() / 2), mY1 - (bitmap_01.getHeight() / 2), mBitmapPaint);
                canvas.drawBitmap(bitmap_02, mX2 - (bitmap_02.getWidth() / 2), mY2 - (bitmap_02.getHeight() / 2), mBitmapPaint);
            } else {
                canvas.drawBitmap(bitmap_01, mX1 - (bitmap_01.getWidth() / 2), mY1 - (bitmap_01.getHeight() / 2), mBitmapPaint);
            }
            canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
        }

        @Override
        public void setImageBitmap(Bitmap resBm) {
            super.setImageBitmap(resBm);
            // Clearing isInit makes the next layout repeat init, because the immediate call may
            // see a zero-sized view.
            isInit = false;
            init();
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            isInit = false;
            init();
        }

        @Override
        public void setImageResource(int resId) {
            super.setImageResource(resId);
            isInit = false;
            init();
        }

        /**
         * Clamps the current matrix first, then fits and centers the image with setImagePit.
         */
        protected void init() {
            matrixTurning(matrix, this);
            setImageMatrix(matrix);

            setImagePit();
        }

        // Fits the image into the view and centers it
        public void setImagePit() {
            // Starts from the current matrix values, so a smaller image keeps its existing scale;
            // only the translation is reset before centering.
            float[] values = new float[9];
            matrix.getValues(values);

            int width = getWidth();
            int height = getHeight();

            Drawable d = getDrawable();
            if (d == null) {
                return;
            }

            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();

            int scaleWidth;
            int scaleHeight;


            values[Matrix.MTRANS_X] = 0;
            values[Matrix.MTRANS_Y] = 0;

            // Example: a 2000x1000 image in a 1000x2000 view selects WIDTH because the width is
            // not smaller than the height. The scale is 0.5, giving 1000x500, so MTRANS_Y becomes
            // 1000 - 250 = 750.
            if (imgWidth > width || imgHeight > height) {
                int conTentsSize = (imgWidth < imgHeight) ? HEIGHT : WIDTH;

                if (conTentsSize == WIDTH) {
                    values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (width / (float) imgWidth);
                }

                if (conTentsSize == HEIGHT) {
                    values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (height / (float) imgHeight);
                }

                scaleWidth = (int) (imgWidth * values[Matrix.MSCALE_X]);
                scaleHeight = (int) (imgHeight * values[Matrix.MSCALE_Y]);

                // Second pass for the other axis. Example: a 1200x1000 image in a 1000x500 view
                // gets 0.833 from WIDTH and is 833 high, too tall, so the scale drops to 0.5,
                // giving 600x500.
                if (scaleWidth > width || scaleHeight > height) {
                    if (scaleWidth > width) {
                        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (width / (float) imgWidth);
                    }

                    if (scaleHeight > height) {
                        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (height / (float) imgHeight);
                    }
                }
            }

            scaleWidth = (int) (imgWidth * values[Matrix.MSCALE_X]);
            scaleHeight = (int) (imgHeight * values[Matrix.MSCALE_Y]);

            if (scaleWidth < width) {
                values[Matrix.MTRANS_X] = (width / 2f) - (scaleWidth / 2f);
            }
            if (scaleHeight < height) {
                values[Matrix.MTRANS_Y] = (height / 2f) - (scaleHeight / 2f);
            }

            matrix.setValues(values);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final ImageView view = (ImageView) v;

            // ACTION_MASK strips the pointer index, so the second finger's down and up events
            // arrive as POINTER_DOWN and POINTER_UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    // The second marker is parked at -100, off screen, during single-finger touch.
                    touchMove(event.getX(0), event.getY(0), -100, -100);
                    invalidate();
                    bMultiTouch = false;
                    mode = DRAG;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    invalidate();
                    bMultiTouch = true;

                    // Zoom starts only when the fingers are more than 10 pixels apart; otherwise
                    // the mode stays as it was, normally DRAG.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Hides both markers; the mode is left unchanged until the next down event
                    // resets it.
                    touchUp();
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any second finger ends zoom and switches the popup to PASS_FAIL,
                    // even if no zoom was applied.
                    bMultiTouch = false;
                    mode = NONE;
                    isZoom = true;
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        touchMove(event.getX(0), event.getY(0), mX2, mY2);
                        invalidate();
                        // The offset is always applied to the snapshot from ACTION_DOWN, so
                        // repeated moves do not accumulate drift.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    } else if (mode == ZOOM) {
                        touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        invalidate();
                        float newDist = spacing(event);

                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // Scale is relative to the pinch start; for example, a spacing of 200
                            // widening to 300 gives 1.5 about the midpoint.
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    break;
            }

            // Runs after every event, including down and up, so the matrix always leaves here
            // clamped.
            matrixTurning(matrix, view);
            view.setImageMatrix(matrix);

            return true;
        }

        /**
         * Euclidean distance between pointers 0 and 1; it is only called when a second pointer
         * exists.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Writes the average of the two pointer positions into the given point.
         */
        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        // Keeps the image inside the view bounds and limits the zoom
        private void matrixTurning(Matrix vm, ImageView view) {
            float[] values = new float[9];
            vm.getValues(values);

            float[] savedValues = new float[9];
            savedMatrix2.getValues(savedValues);

            int width = view.getWidth();
            int height = view.getHeight();

            Drawable d = view.getDrawable();
            if (d == null) {
                return;
            }

            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();

            int scaleWidth = (int) (imgWidth * values[Matrix.MSCALE_X]);
            int scaleHeight = (int) (imgHeight * values[Matrix.MSCALE_Y]);

            // Translation is held between width - scaledWidth and 0; for example, a 1500-wide
            // image in a 1000-wide view keeps MTRANS_X within -500 to 0.
            if (values[Matrix.MTRANS_X] < width - scaleWidth) {
                values[Matrix.MTRANS_X] = width - scaleWidth;
            }
            if (values[Matrix.MTRANS_Y] < height - scaleHeight) {
                values[Matrix.MTRANS_Y] = height - scaleHeight;
            }
            if (values[Matrix.MTRANS_X] > 0) {
                values[Matrix.MTRANS_X] = 0;
            }
            if (values[Matrix.MTRANS_Y] > 0) {
                values[Matrix.MTRANS_Y] = 0;
            }

            // A scale above 10 on either axis restores the scale and translation of the last
            // accepted matrix, savedMatrix2.
            if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
                values[Matrix.MSCALE_X] = savedValues[Matrix.MSCALE_X];
                values[Matrix.MSCALE_Y] = savedValues[Matrix.MSCALE_Y];
                values[Matrix.MTRANS_X] = savedValues[Matrix.MTRANS_X];
                values[Matrix.MTRANS_Y] = savedValues[Matrix.MTRANS_Y];
            }

            // An image larger than the view is refitted like setImagePit once zooming leaves it
            // smaller than the view on both axes; a smaller image is never shown below scale 1.
            if (imgWidth > width || imgHeight > height) {
                if (scaleWidth < width && scaleHeight < height) {
                    int conTentsSize = (imgWidth < imgHeight) ? HEIGHT : WIDTH;

                    if (conTentsSize == WIDTH) {
                        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (width / (float) imgWidth);
                    }

                    if (conTentsSize == HEIGHT) {
                        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (height / (float) imgHeight);
                    }

                    scaleWidth = (int) (imgWidth * values[Matrix.MSCALE_X]);
                    scaleHeight = (int) (imgHeight * values[Matrix.MSCALE_Y]);

                    if (scaleWidth > width || scaleHeight > height) {
                        if (scaleWidth > width) {
                            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (width / (float) imgWidth);
                        }

                        if (scaleHeight > height) {
                            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = (height / (float) imgHeight);
                        }
                    }
                }
            } else {
                if (values[Matrix.MSCALE_X] < 1) {
                    values[Matrix.MSCALE_X] = 1;
                }
                if (values[Matrix.MSCALE_Y] < 1) {
                    values[Matrix.MSCALE_Y] = 1;
                }
            }

            scaleWidth = (int) (imgWidth * values[Matrix.MSCALE_X]);
            scaleHeight = (int) (imgHeight * values[Matrix.MSCALE_Y]);

            // Any axis that ends up narrower than the view is centered, overriding the edge clamps
            // above.
            if (scaleWidth < width) {
                values[Matrix.MTRANS_X] = (width / 2f) - (scaleWidth / 2f);
            }
            if (scaleHeight < height) {
                values[Matrix.MTRANS_Y] = (height / 2f) - (scaleHeight / 2f);
            }

            vm.setValues(values);
            // Stored as the rollback point for the next over-zoom.
            savedMatrix2.set(vm);
        }

        /**
         * Stores both marker centres; onDraw reads them after the invalidate calls.
         */
        private void touchMove(float x1, float y1, float x2, float y2) {
            mX1 = x1;
            mY1 = y1;

            mX2 = x2;
            mY2 = y2;
        }

        /**
         * Moves both markers back to the off-screen -200 position.
         */
        private void touchUp() {
            mX1 = -200;
            mY1 = -200;

            mX2 = -200;
            mY2 = -200;
        }
    }
}
