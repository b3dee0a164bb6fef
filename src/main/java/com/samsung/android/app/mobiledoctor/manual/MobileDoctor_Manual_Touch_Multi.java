/*
 * Runs a manual multi-touch check: the activity shows a full-screen background in a custom
 * ImageView that draws markers and coordinates for one or two touch points and zooms the image on
 * a pinch. When a non-last pointer goes up (ACTION_POINTER_UP), the view sets isMultiTouch and
 * switches the result popup style. A main-thread handler polls that flag and, once it is set,
 * finishes the screen and reports "TouchMulti||pass". The pass, fail and skip buttons report a
 * manual result instead, and isSendResult keeps the poll path and the button path from both
 * sending a result.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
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
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AI1",
        DiagType = DiagType.MANUAL,
        DiagOrder = 30100,
        Repair = false)
public class MobileDoctor_Manual_Touch_Multi extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_Touch_Multi";
    /**
     * Holds "na", "pass", "fail" or "skip". It is appended to "TouchMulti||" to build the string
     * given to sendDiagResult.
     */
    private String mTotalResult;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. So the poll runnable runs on the same thread as onTouch.
     */
    private android.os.Handler multitouchHandler = new android.os.Handler();
    MobileDoctor_Check_DisplayMultiTouchView displayDistortedView;

    boolean isMenu = false;
    /**
     * Set to true after the first sendDiagResult in the poll or click path, so whichever path runs
     * second skips sending.
     */
    boolean isSendResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the screen stops here without building its layout or
        // starting the poll.
        if (handleOnCreate()) return;

        // The N/A path returns before the layout is set and before the poll is posted. onDestroy's
        // removeCallbacks then has nothing pending to remove.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support TouchMulti feature - N/A");
            mTotalResult = "na";
            String strResult = "TouchMulti||" + mTotalResult;
            finish();
            sendDiagResult(strResult);
            setGdResult(ResultType.NA);
            Log.i(TAG, "[total count] " + mTotalResult);
            return;
        }
        setContentView(R.layout.display_multitouch);

        setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH), getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH_GUIDE));
        // Starts as FAIL. The touch view switches it to PASS_FAIL once a second pointer has been
        // lifted.
        setResultPopupStyle(ResultPopupStyle.FAIL);

        // These sizes are used as they are below API 27. From API 27 on they are replaced by the
        // display's real metrics, which include the areas behind hidden system bars.
        int heightPixels = Common.getDeviceHeight(this);
        int widthPixels = Common.getDeviceWidth(this);

        // The catch covers a runtime without the layoutInDisplayCutoutMode field. The immersive
        // flags and real metrics set before that assignment stay in effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                heightPixels = metrics.heightPixels;
                widthPixels = metrics.widthPixels;
                Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");

                WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
                windowManagerParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(windowManagerParams);
            } catch (NoSuchFieldError err) {
                Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            }
        }
        isSendResult = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout mainBody = (LinearLayout) findViewById(R.id.displayDistortedLayout);

        // The view is built in code with no attributes. isMultiTouch starts false, so every poll
        // before the gesture reposts itself.
        displayDistortedView = new MobileDoctor_Check_DisplayMultiTouchView(this, null, 0);
        displayDistortedView.isMultiTouch = false;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mobilecare_touch_screen_bg);
        // The background is stretched to exactly widthPixels by heightPixels, and these become the
        // drawable's intrinsic size that setImagePit and matrixTurning measure against.
        bitmap = Bitmap.createScaledBitmap(bitmap, widthPixels, heightPixels, true);
        displayDistortedView.setImageBitmap(bitmap);
        mainBody.addView(displayDistortedView);

        multitouchHandler.postDelayed(multitouchRunnable, 3 * 1000);
    }

    /**
     * The first check runs 3 s after onCreate and then repeats every 1 s until isMultiTouch is
     * set. Polling stops on a pass or when the screen is destroyed.
     */
    final Runnable multitouchRunnable = new Runnable() {
        @Override
        public void run() {
            // This reads the flag that onTouch writes. Both run on the main thread, so no
            // synchronization is involved.
            if (displayDistortedView.isMultiTouch) {
                // runOnUiThread runs the block at once here, because the poll already runs on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTotalResult = "pass";
                        String strResult = "TouchMulti||" + mTotalResult;
                        Log.i(TAG, "Multi Touch test finish");
                        // finish is called before the result is sent. The guard below stops a
                        // second send if a button already reported.
                        finish();
                        if (!isSendResult) {
                            sendDiagResult(strResult);
                            setGdResult(ResultType.PASS);
                            Log.i(TAG, "[total count] " + "pass");
                            isSendResult = true;
                        }
                    }
                });
            } else {
                // Only this branch reschedules, so the first poll that sees the flag set ends the
                // polling.
                multitouchHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending poll, so it cannot run against a destroyed activity.
        multitouchHandler.removeCallbacks(multitouchRunnable);
        super.onDestroy();
    }

    @Override
    public void mOnClick(View view) {
        // Only the three result buttons set mTotalResult here. Any other id goes to the base
        // handler but still falls through to the finish-and-send step with whatever mTotalResult
        // already holds.
        switch (view.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] " + "pass");
                break;

            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] " + "fail");
                break;

            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] " + "Skip");
                break;

            default:
                super.mOnClick(view);
                break;
        }

        String strResult = "TouchMulti||" + mTotalResult;
        Log.i(TAG, "Multi Touch test finish");
        finish();
        // The result string is sent only if neither an earlier click nor the poll has sent one.
        if( !isSendResult ){
            sendDiagResult(strResult);
            isSendResult = true;
        }
    }

    /**
     * The result text record carries the fixed fields "AI" and "Multi" plus the result string.
     * Both it and the builder get the same result string.
     */
    private void setGdResult(ResultType res) {
        GdResultTxt resTxt = new GdResultTxt("AI","Multi", Utils.getResultString(res));
        super.setResult(res, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(res), getDiagCode(), "", resTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any GD exception is reported as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType res, GDBundle gdBundle, int retryCount) {
        // The bundle and retry count are ignored. Every result goes through the single-argument
        // overload.
        setGdResult(res);
    }

    /**
     * Inner view that draws touch markers and coordinate text over the background and applies
     * pinch zoom to its image matrix. Setting isMultiTouch on the first ACTION_POINTER_UP is the
     * pass signal the activity polls for.
     */
    public class MobileDoctor_Check_DisplayMultiTouchView extends ImageView implements View.OnTouchListener {
        private static final int TEXTSIZE = 20;
        String TAG = "MobileDoctor_Check_DisplayMultiTouchView";
        private static final int NONE = 0;
        /**
         * HEIGHT and WIDTH are only the two choices for which image axis sets the fit scale. NONE,
         * SINGLE and MULTI are values of mode.
         */
        private static final int HEIGHT = 1;
        private static final int WIDTH = 0;
        private static final int SINGLE = 1;
        private static final int MULTI = 2;

        /**
         * matrix is the live image matrix. savedMatrix is the snapshot that pinch scaling starts
         * from. savedMatrix2 is the last clamped result, which matrixTurning rolls back to when
         * the scale exceeds 10.
         */
        private Matrix matrix = new Matrix();
        private Matrix savedMatrix = new Matrix();
        private Matrix savedMatrix2 = new Matrix();
        private int mode = NONE;
        private PointF start = new PointF();
        private PointF mid = new PointF();
        /**
         * This is the finger distance when the second pointer went down, and the denominator of
         * the pinch scale ratio.
         */
        private float oldDist = 1f;
        private boolean isInit = false;
        ImageView image = null;
        /**
         * Marker centres in view coordinates. They start at -100, left of and above the view's
         * origin, until the first touch moves them.
         */
        float mX1 = -100;
        float mX2 = -100;
        float mY1 = -100;
        float mY2 = -100;

        private Bitmap bitmap;
        private Paint mBitmapPaint;
        private Paint mTextPaint;

        private Bitmap bitmap_01;
        private Bitmap bitmap_02;
        private Bitmap bitmap_03;

        /**
         * Together with mode, these two flags pick which marker bitmaps onDraw uses: two pointers
         * down, one left after a pointer up, or all released.
         */
        private boolean bMultiTouch = false;
        private boolean bRelease = false;
        /**
         * Stays 0 until the first draw that reaches a text branch. That draw skips the text and
         * sets it to 1, so coordinates show from the next draw on.
         */
        int flag = 0;
        /**
         * Integer copies of the pointer coordinates, used only for the on-screen text.
         */
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        /**
         * Public because the activity's poll reads it. It is set only on ACTION_POINTER_UP and
         * never cleared in this class.
         */
        public boolean isMultiTouch = false;

        public MobileDoctor_Check_DisplayMultiTouchView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setOnTouchListener(this);
            // MATRIX scale type is what makes the setImageMatrix calls in init and onTouch take
            // effect.
            setScaleType(ImageView.ScaleType.MATRIX);
            // A transparent screen-sized layer that onDraw draws last, at 0,0, over the markers.
            bitmap = Bitmap.createBitmap(Common.getDeviceWidth(context), Common.getDeviceHeight(context), Bitmap.Config.ARGB_8888);
            this.mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            this.mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(TEXTSIZE);

            this.bitmap_01 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_01_p);
            this.bitmap_02 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);
            this.bitmap_03 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_03_p);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // setImageBitmap runs init before the view is laid out, when getWidth and getHeight
            // are still 0. It also resets isInit, so the first layout reruns init with the real
            // size.
            if (!isInit) {
                init();
                isInit = true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);

            // Two pointers down: marker 01 goes at the first pointer and 02 at the second.
            if (bMultiTouch && !bRelease) {
                drawMultiPoint(bitmap_01, bitmap_02, canvas);
            } else if (!bMultiTouch && !bRelease) {
                // SINGLE shows one marker. Otherwise a second pointer has just lifted: 01 marks
                // the remaining pointer and 03 the lifted one's last position.
                if (mode == SINGLE) {
                    canvas.drawBitmap(bitmap_01, mX1 - bitmap_01.getWidth() / 2, mY1 - bitmap_01.getHeight() / 2, mBitmapPaint);

                    if (flag != 0) {
                        canvas.drawText("X: " + x1 + ", " + "Y: " + y1, 0, getHeight() - 40, mTextPaint);
                    } else {
                        flag = 1;
                    }
                } else {
                    drawMultiPoint(bitmap_01, bitmap_03, canvas);
                }
            } else

            if (bRelease) {
                // After the last pointer goes up, every marker switches to bitmap 03 at its final
                // position.
                if (mode == SINGLE) {
                    canvas.drawBitmap(bitmap_03, mX1 - bitmap_03.getWidth() / 2, mY1 - bitmap_03.getHeight() / 2, mBitmapPaint);
                    if (flag != 0) {
                        canvas.drawText("X: " + x1 + ", " + "Y: " + y1, 0, getHeight() - 40, mTextPaint);
                    } else {
                        flag = 1;
                    }
                } else if (mode == MULTI) {
                    drawMultiPoint(bitmap_03, bitmap_03, canvas);
                }
            }
            canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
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

        protected void init() {
            matrixTurning(matrix, this);
            setImageMatrix(matrix);
            setImagePit();
        }

        /**
         * Fits the drawable inside the view while keeping its aspect ratio, then centres it.
         * Example: a 1080x2400 image in a 1080x2000 view is taller than wide, so the scale is
         * 2000/2400 ≈ 0.833. The width becomes 900, so translate X = 540 - 450 = 90.
         */
        public void setImagePit() {
            float p[] = new float[9];
            matrix.getValues(p);
            int width = getWidth();
            int height = getHeight();

            Drawable d = getDrawable();
            // With no drawable, the matrix is left unchanged.
            if (d == null) {
                return;
            }
            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();

            float scaleX = (float) imgWidth * p[Matrix.MSCALE_X];
            float scaleY = (float) imgHeight * p[Matrix.MSCALE_Y];

            p[Matrix.MTRANS_X] = 0;
            p[Matrix.MTRANS_Y] = 0;
            if (imgWidth > width || imgHeight > height) {
                // Portrait images are first scaled by height, others by width. The two checks
                // after that shrink the scale again if the other axis still overflows.
                int notFitScreen = (imgWidth < imgHeight) ? HEIGHT : WIDTH;
                if (notFitScreen == WIDTH) {
                    p[Matrix.MSCALE_X] = width / (float) imgWidth;
                    p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                }
                if (notFitScreen == HEIGHT) {
                    p[Matrix.MSCALE_X] = height / (float) imgHeight;
                    p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                }
                scaleX = (int) (imgWidth * p[Matrix.MSCALE_X]);
                scaleY = (int) (imgHeight * p[Matrix.MSCALE_Y]);
                if (scaleX > width) {
                    p[Matrix.MSCALE_X] = width / (float) imgWidth;
                    p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                }
                if (scaleY > height) {
                    p[Matrix.MSCALE_X] = height / (float) imgHeight;
                    p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                }
            }

            // The scaled size is recomputed after any rescale, so centring uses the final scale.
            // An axis that fills the view keeps translation 0.
            scaleX = (int) (imgWidth * p[Matrix.MSCALE_X]);
            scaleY = (int) (imgHeight * p[Matrix.MSCALE_Y]);
            if (scaleX < width) {
                p[Matrix.MTRANS_X] = width / 2f - scaleX / 2f;
            }
            if (scaleY < height) {
                p[Matrix.MTRANS_Y] = height / 2f - scaleY / 2f;
            }

            matrix.setValues(p);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            final int action = event.getAction();
            // Pointer 0's coordinates are copied on every event before the switch, so the first
            // text line always follows the primary pointer.
            x1 = (int) event.getX(0);
            y1 = (int) event.getY(0);

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    touchMove(event.getX(0), event.getY(0), -100, -100);
                    // invalidate only schedules a redraw. The state fields set after it in this
                    // case are already in place when onDraw runs.
                    invalidate();
                    bMultiTouch = false;
                    bRelease = false;
                    mode = SINGLE;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    x2 = (int) event.getX(1);
                    y2 = (int) event.getY(1);
                    touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    invalidate();
                    bMultiTouch = true;
                    bRelease = false;
                    // Fingers 10 px apart or closer leave mode as SINGLE. bMultiTouch is still
                    // true, so both markers are drawn, but a later move updates only the first
                    // marker.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = MULTI;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    bMultiTouch = true;
                    bRelease = true;
                    Log.i("immk", "single-up");
                    invalidate();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // the first pointer was lifted: the second one becomes the primary point
                    if ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) == 0) {
                        touchMove(mX2, mY2, mX1, mY1);
                    } else {
                        touchMove(mX1, mY1, mX2, mY2);
                    }
                    Log.i("immk", "multi-up");
                    bMultiTouch = false;
                    bRelease = false;
                    mode = MULTI;


                    // allow multi touch
                    isMultiTouch = true;
                    // This calls the enclosing activity's method, which widens the result choices
                    // once the gesture has happened.
                    setResultPopupStyle(ResultPopupStyle.PASS_FAIL);

                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The second pointer is read only in MULTI with two pointers down. Otherwise
                    // only the first marker moves and mX2 keeps its last value.
                    if (mode == MULTI && bMultiTouch) {
                        x2 = (int) event.getX(1);
                        y2 = (int) event.getY(1);
                        touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        invalidate();
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // Scaling starts from savedMatrix each time, so it does not compound
                            // across move events. Example: 200 px apart at pointer down and 300 px
                            // now gives 1.5 about the midpoint.
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    } else {
                        touchMove(event.getX(0), event.getY(0), mX2, mY2);
                        invalidate();
                    }
                    break;
            }
            // Every touch event ends by clamping the matrix and reapplying it, whichever action
            // occurred.
            matrixTurning(matrix, view);
            view.setImageMatrix(matrix);
            return true;
        }

        /**
         * Distance between pointers 0 and 1. Callers use it only while a second pointer is
         * present.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * Clamps the matrix in place. Translation is kept between view size minus scaled size and
         * 0, so no edge gap opens: a 1080 px image at 1.5x in a 1080 px view gets tx in [-540, 0].
         * A scale above 10 rolls back to savedMatrix2. Zooming out is limited by fit-to-view or by
         * 1, and narrow axes are centred.
         */
        private void matrixTurning(Matrix matrix, ImageView view) {
            float p[] = new float[9];
            matrix.getValues(p);
            float p2[] = new float[9];
            savedMatrix2.getValues(p2);

            int width = view.getWidth();
            int height = view.getHeight();

            Drawable d = view.getDrawable();
            if (d == null) {
                return;
            }
            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();
            // These sizes use the scale from before any rollback. They are recomputed below once
            // the scale is final.
            int scaleX = (int) (imgWidth * p[Matrix.MSCALE_X]);
            int scaleY = (int) (imgHeight * p[Matrix.MSCALE_Y]);
            if (p[Matrix.MTRANS_X] < width - scaleX) p[Matrix.MTRANS_X] = width - scaleX;
            if (p[Matrix.MTRANS_Y] < height - scaleY) p[Matrix.MTRANS_Y] = height - scaleY;
            if (p[Matrix.MTRANS_X] > 0) p[Matrix.MTRANS_X] = 0;
            if (p[Matrix.MTRANS_Y] > 0) p[Matrix.MTRANS_Y] = 0;

            if (p[Matrix.MSCALE_X] > 10 || p[Matrix.MSCALE_Y] > 10) {
                p[Matrix.MSCALE_X] = p2[Matrix.MSCALE_X];
                p[Matrix.MSCALE_Y] = p2[Matrix.MSCALE_Y];
                p[Matrix.MTRANS_X] = p2[Matrix.MTRANS_X];
                p[Matrix.MTRANS_Y] = p2[Matrix.MTRANS_Y];
            }

            // An image larger than the view cannot be zoomed out below its fit scale. An image
            // that already fits cannot go below scale 1.
            if (imgWidth > width || imgHeight > height) {
                if (scaleX < width && scaleY < height) {
                    int notFitScreen = (imgWidth < imgHeight) ? HEIGHT : WIDTH;
                    if (notFitScreen == WIDTH) {
                        p[Matrix.MSCALE_X] = width / (float) imgWidth;
                        p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                    }
                    if (notFitScreen == HEIGHT) {
                        p[Matrix.MSCALE_X] = height / (float) imgHeight;
                        p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                    }
                    scaleX = (int) (imgWidth * p[Matrix.MSCALE_X]);
                    scaleY = (int) (imgHeight * p[Matrix.MSCALE_Y]);
                    if (scaleX > width) {
                        p[Matrix.MSCALE_X] = width / (float) imgWidth;
                        p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                    }
                    if (scaleY > height) {
                        p[Matrix.MSCALE_X] = height / (float) imgHeight;
                        p[Matrix.MSCALE_Y] = p[Matrix.MSCALE_X];
                    }
                }
            } else {
                if (p[Matrix.MSCALE_X] < 1) p[Matrix.MSCALE_X] = 1;
                if (p[Matrix.MSCALE_Y] < 1) p[Matrix.MSCALE_Y] = 1;
            }
            scaleX = (int) (imgWidth * p[Matrix.MSCALE_X]);
            scaleY = (int) (imgHeight * p[Matrix.MSCALE_Y]);
            if (scaleX < width) {
                p[Matrix.MTRANS_X] = width / 2f - scaleX / 2f;
            }
            if (scaleY < height) {
                p[Matrix.MTRANS_Y] = height / 2f - scaleY / 2f;
            }

            matrix.setValues(p);
            // The clamped matrix is stored as the rollback target for the next zoom past 10.
            savedMatrix2.set(matrix);
        }

        /**
         * The parameters shadow the integer text fields x1 to y2. Only the float marker positions
         * change here.
         */
        private void touchMove(float x1, float y1, float x2, float y2) {
            mX1 = x1;
            mY1 = y1;
            mX2 = x2;
            mY2 = y2;
        }

        private void drawMultiPoint(Bitmap singlePoint, Bitmap multiPoint, Canvas canvas) {
            // Each marker bitmap is centred on its point by subtracting half its width and height.
            canvas.drawBitmap(singlePoint, mX1 - singlePoint.getWidth() / 2, mY1 - singlePoint.getHeight() / 2, mBitmapPaint);
            canvas.drawBitmap(multiPoint, mX2 - multiPoint.getWidth() / 2, mY2 - multiPoint.getHeight() / 2, mBitmapPaint);

            if (flag != 0) {
                // The first pointer's text sits 40 px above the view's bottom and the second's 20
                // px above it.
                canvas.drawText("X: " + x1 + ", " + "Y: " + y1, 0, getHeight() - 40, mTextPaint);
                canvas.drawText("X: " + x2 + ", " + "Y: " + y2, 0, getHeight() - 20, mTextPaint);
            } else {
                flag = 1;
            }
        }
    }
}
