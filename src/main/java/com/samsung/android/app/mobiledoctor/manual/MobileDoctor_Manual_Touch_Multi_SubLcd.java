/*
 * Runs a manual multi-touch check on the sub display. onCreate either ends at once with an N/A or
 * not-supported result, or builds the screen in setDisplay: a custom ImageView over a scaled
 * background image, plus a handler poll. The inner view tracks one or two pointers and draws
 * marker bitmaps and coordinate text under them. A two-finger pinch zooms the background through
 * the image matrix. The view sets its public isMultiTouch flag when one finger lifts while another
 * stays down; the poll then reports a pass, and the pass/fail/skip buttons report through the same
 * "TouchMultiSubLcd||<result>" string.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AI8", DiagOrder = 30500, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Touch_Multi_SubLcd extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Touch_Multi_SubLcd";

    /**
     * Replaced with a new instance on every setDisplay call. The multitouchRunnable poll reads
     * isMultiTouch on whichever instance this field holds when it runs.
     */
    MobileDoctor_Check_DisplayMultiTouchView displayDistortedView;
    DisplayManager mDisplayManager;
    Display[] mDisplays;
    /**
     * Only dismissed in onDestroy, and only when non-null.
     */
    Presentation mPresentation;
    /**
     * Built with no arguments during activity construction, so it binds to that thread's looper;
     * the poll runnable therefore runs there.
     */
    private Handler multitouchHandler = new Handler();

    /**
     * Holds "pass", "fail", "skip" or "na" and becomes the part after "TouchMultiSubLcd||" in the
     * string passed to sendDiagResult.
     */
    private String mTotalResult;
    private DisplayMetrics mDisplayMetrics;

    boolean isMenu = false;

    /**
     * Set after the first sendDiagResult from the poll or from a button, so a late poll tick and a
     * button press cannot both report. setDisplay resets it to false.
     */
    boolean isSendResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class handles creation itself and returns true, nothing below runs and no
        // screen is built.
        if (handleOnCreate())
            return;

        // Excluded diag codes finish with result type NA. finish() comes before sendDiagResult,
        // but the result is still sent in this same call.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support TouchMultiSubLcd feature - N/A");
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            mTotalResult = "na";
            String result = "TouchMultiSubLcd||" + mTotalResult;
            finish();
            sendDiagResult(result);
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            return;
        }

        // Non-foldable models send the same "na" string as the excluded case but record GD result
        // type NS instead of NA.
        if (!Common.isFolderableModels()) {
            Log.i(TAG, "Not Support TouchMultiSubLcd feature - N/A");
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            mTotalResult = "na";
            String result = "TouchMultiSubLcd||" + mTotalResult;
            finish();
            sendDiagResult(result);
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] na");
            return;
        }

        // Only this path builds the UI and starts the polling that can report a pass.
        setDisplay();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending poll so it cannot run and call finish or send a result after the
        // activity is gone.
        multitouchHandler.removeCallbacks(multitouchRunnable);
        if( mPresentation != null ) {
            // Clears the turn-screen-on flag on the presentation window before dismissing it.
            mPresentation.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            mPresentation.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds the whole test screen. It is also called again from onConfigurationChanged, so each
     * call starts with a new layout, a new touch view, a cleared isSendResult and one more posted
     * poll.
     */
    private void setDisplay() {
        setContentView(R.layout.display_multitouch);
        setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH) + " - Sub LCD",
                getResources().getString(R.string.IDS_INPUT_SUB_MTOUCH_GUIDE));

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        int displayWidthPixels = Common.getDeviceHeight(this), displayHeightPixels = Common.getDeviceWidth(this);

        // On API 27+ the sizes come from real metrics, which include system bars. For real metrics
        // 720x1600, displayWidthPixels becomes 1600 and displayHeightPixels 720, and the bitmap is
        // scaled to 720 wide by 1600 tall.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            try {
                final int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SemCompat.SYSTEM_UI_FLAG_LAYOUT_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(uiOption);

                DisplayMetrics outMetrics = new DisplayMetrics();
                WindowManager display = getWindowManager();
                Display d = display.getDefaultDisplay();

                d.getRealMetrics(outMetrics);

                displayWidthPixels = outMetrics.heightPixels;
                displayHeightPixels = outMetrics.widthPixels;

                Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);


            } catch (NoSuchFieldError ex) {
                // NoSuchFieldError is raised at run time when a referenced constant, such as the
                // SemCompat flag or the cutout mode field, is missing. The window then keeps its
                // default UI flags and cutout mode.
                Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            }
        }


        isSendResult = false;

        // Keeps the display awake while the user is touching it during the test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout layout = findViewById(R.id.displayDistortedLayout);

        // isMultiTouch starts false here; the poll treats that as "not yet passed".
        displayDistortedView = new MobileDoctor_Check_DisplayMultiTouchView(this, null, 0);
        displayDistortedView.isMultiTouch = false;
        // Scales the background to the full display size. In setImagePit, an image larger than the
        // view is fitted inside it, and a smaller one is centered.
        Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mobilecare_touch_screen_bg), displayHeightPixels, displayWidthPixels, true);

        displayDistortedView.setImageBitmap(image);
        layout.addView(displayDistortedView);

        // First check after 3 seconds; the runnable then re-posts itself every second until the
        // view reports multi-touch.
        multitouchHandler.postDelayed(multitouchRunnable, 3000);
    }


    final Runnable multitouchRunnable = new Runnable() {
        @Override
        public void run() {
            // isMultiTouch is set in onTouch on ACTION_POINTER_UP, that is, when any finger lifts
            // while at least two are down.
            if (displayDistortedView.isMultiTouch) {
                // The pass report shows a toast, finishes, and only the first time sends "pass"
                // and records PASS.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MobileDoctor_Manual_Touch_Multi_SubLcd.this, R.string.pass, Toast.LENGTH_SHORT).show();
                        mTotalResult = "pass";
                        String result = "TouchMultiSubLcd||" + mTotalResult;
                        Log.i(TAG, "Multi Touch test finish");
                        finish();
                        if(!isSendResult) {
                            sendDiagResult(result);
                            setGdResult(Defines.ResultType.PASS);
                            Log.i(TAG, "[total count] pass");
                            isSendResult = true;
                        }
                    }
                });
            } else {
                // No multi-touch yet, so it checks again one second later. The loop only stops on
                // a pass or through removeCallbacks in onDestroy.
                multitouchHandler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        // Tells the base activity that this unit may run only on the sub screen.
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged..." + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        // Rebuilds the screen from scratch, so touch state and zoom are lost and the user has to
        // repeat the two-finger gesture.
        setDisplay();
    }


    /**
     * Static check that does not need an instance. It returns true exactly when the model is not
     * foldable, the same condition that yields NS in onCreate.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle gdBundle) {
        return !Common.isFolderableModels();
    }

    @Override
    public void mOnClick(View view) {
        // The GD result is recorded per button here, but sendDiagResult is sent once below for all
        // cases.
        switch (view.getId()) {
            case R.id.btn_pass:
                Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            // Unknown ids go to the base handler, but execution still continues past the switch:
            // finish() runs and mTotalResult, possibly still null, is sent if nothing was sent
            // yet.
            default:
                super.mOnClick(view);
                break;
        }

        String result = "TouchMultiSubLcd||" + mTotalResult;

        Log.i(TAG, "Multi Touch test finish");
        finish();
        // Skips sending when the poll has already reported a pass for this screen.
        if(!isSendResult) {
            sendDiagResult(result);
            isSendResult = true;
        }
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any GD exception is recorded as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int testCount) {
        // The bundle and test count are ignored; only the result type is used.
        setGdResult(type);
    }

    private void setGdResult(Defines.ResultType resultType) {
        String strTempResult = Utils.getResultString(resultType);

        // The result string from Utils.getResultString is recorded under the fixed labels "AI" and
        // "MultiSub", and the builder also gets the diag code and an empty string.
        GdResultTxt resultTxt = new GdResultTxt("AI", "MultiSub", strTempResult);

        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(getApplicationContext(), strTempResult,
                getDiagCode(), "", resultTxt);

        setResult(resultType, gdResultTxtBuilder);
    }

    /**
     * Touch surface for the test. The ImageView shows the background through a matrix that pinch
     * gestures change. onDraw paints markers and coordinates at the points stored by touchMove.
     * The outer activity only reads isMultiTouch.
     */
    public class MobileDoctor_Check_DisplayMultiTouchView extends ImageView implements View.OnTouchListener {

        //zoom level
        private static final int WIDTH = 0;
        /**
         * WIDTH and HEIGHT serve two roles: they choose which side drives the fit scale, and WIDTH
         * also indexes matrix values, where index 0 is MSCALE_X.
         */
        private static final int HEIGHT = 1;

        //touch state
        private static final int NONE = 0;
        /**
         * mode becomes SINGLE on the first finger. It becomes MULTI when a second finger lands
         * more than 10 px away or any pointer lifts. It stays MULTI until the next first-finger
         * down.
         */
        private static final int SINGLE = 1;
        private static final int MULTI = 2;

        //Text size
        private static final int TEXTSIZE = 20;

        private int mode = NONE;

        /**
         * Live image matrix. Each touch event passes it through matrixTurning before it is applied
         * to the view.
         */
        private Matrix matrix = new Matrix();
        /**
         * Snapshot taken at finger down; pinch scaling always starts from it, so the scale does
         * not pile up across move events.
         */
        private Matrix savedMatrix = new Matrix();
        /**
         * Last matrix accepted by matrixTurning. It is restored when a new scale goes above 10.
         */
        private Matrix savedMatrix2 = new Matrix();

        private PointF start = new PointF();
        private PointF mid = new PointF();
        /**
         * Finger distance when the second pointer went down; it is the divisor of the pinch scale
         * ratio.
         */
        private float oldDist = 1;

        private Paint mTextPaint;
        private Paint mBitmapPaint;
        /**
         * Transparent ARGB overlay the size of the device, drawn last at the view origin in
         * onDraw.
         */
        private Bitmap bitmap;

        /**
         * Marker images: 01 for the first pointer while it is down, 02 for a second pointer while
         * both are down, and 03 for points after a finger has lifted.
         */
        private Bitmap bitmap_01;
        private Bitmap bitmap_02;
        private Bitmap bitmap_03;

        /**
         * False means the matrix still has to be fitted to the view. onLayout then fits it,
         * because setImageBitmap may run before the view has a size.
         */
        private boolean isInit = false;
        String TAG = MobileDoctor_Check_DisplayMultiTouchView.class.getSimpleName();

        ImageView image = null;


        /**
         * -100 places markers off screen until real touch points are stored.
         */
        float mX1 = -100, mX2 = -100, mY1 = -100, mY2 = -100;
        /**
         * bMultiTouch/bRelease pairs choose the onDraw branch: true/false means two fingers are
         * down; false/false means one finger or after a pointer lift; true for bRelease means all
         * fingers are up.
         */
        private boolean bMultiTouch = false;
        private boolean bRelease = false;
        /**
         * Zero until the first marker draw. That draw skips the coordinate text and sets it to 1,
         * so text shows from the next frame on.
         */
        int flag = 0;
        /**
         * Pointer positions shown as text: x1/y1 are updated on every event, x2/y2 only while a
         * second finger is tracked.
         */
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

        /**
         * Polled by the activity's multitouchRunnable. Once true, it is never cleared on this
         * instance.
         */
        public boolean isMultiTouch = false;

        public MobileDoctor_Check_DisplayMultiTouchView(Context context, AttributeSet attrs,
                                                        int defStyle) {
            super(context, attrs, defStyle);
            // The view is its own touch listener, and MATRIX scale type makes ImageView draw with
            // the image matrix set by init and onTouch.
            setOnTouchListener(this);
            setScaleType(ScaleType.MATRIX);

            // Sized from the device width and height, not from the view's layout size.
            bitmap = Bitmap.createBitmap(Common.getDeviceWidth(context), Common.getDeviceHeight(context), Bitmap.Config.ARGB_8888);

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(TEXTSIZE);

            bitmap_01 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_01_p);
            bitmap_02 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);
            bitmap_03 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_03_p);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Fits the image once, when the view first has real dimensions.
            if (!isInit) {
                init();
                isInit = true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // After the ImageView draws the background, the markers are chosen by the touch-state
            // flags.
            canvas.drawColor(Color.TRANSPARENT);
            if (bMultiTouch && !bRelease) {
                drawMultiPoint(bitmap_01, bitmap_02, canvas);
            } else if (!bMultiTouch && !bRelease) {
                // One finger down: marker 01 at the first point. The other branch here is the
                // state after a pointer lift in MULTI mode, which draws 01 and 03 at the two
                // stored points.
                if (mode == SINGLE) {
                    if (Common.hasMidSubDispModel()) {
                        // Mid-sub-display models draw the marker into a 3/4-size rectangle whose
                        // top-left corner is the same as the full-size one. For a 200x200 marker
                        // at (300,300), the rectangle is (200,200)-(350,350).
                        canvas.drawBitmap(bitmap_01, null, new RectF(mX1 - bitmap_01.getWidth() / 2,
                                mY1 - bitmap_01.getHeight() / 2,
                                mX1 + bitmap_01.getWidth() / 4,
                                mY1 + bitmap_01.getHeight() / 4), mBitmapPaint);
                    } else {
                        canvas.drawBitmap(bitmap_01, mX1 - bitmap_01.getWidth() / 2,
                                mY1 - bitmap_01.getHeight() / 2, mBitmapPaint);
                    }
                    // Coordinate text sits 40 px above the bottom edge; the second line in
                    // drawMultiPoint sits 20 px above it.
                    if (flag != 0) {
                        canvas.drawText("X: " + x1 + ", Y: " + y1, (float) 0, (float) getHeight() - 40, mTextPaint);
                    } else {
                        flag = 1;
                    }
                } else {
                    drawMultiPoint(bitmap_01, bitmap_03, canvas);
                }
            } else {
                // All fingers up: marker 03 at the single point, or at both points when the
                // gesture was in MULTI mode.
                if (bRelease) {
                    if (mode == SINGLE) {
                        if (Common.hasMidSubDispModel()) {
                            canvas.drawBitmap(bitmap_03, null, new RectF(mX1 - bitmap_03.getWidth() / 2,
                                    mY1 - bitmap_03.getHeight() / 2,
                                    mX1 + bitmap_03.getWidth() / 4,
                                    mY1 + bitmap_03.getHeight() / 4), mBitmapPaint);
                        } else {
                            canvas.drawBitmap(bitmap_03, mX1 - bitmap_03.getWidth() / 2,
                                    mY1 - bitmap_03.getHeight() / 2, mBitmapPaint);
                        }
                        if (flag != 0) {
                            canvas.drawText("X: " + x1 + ", Y: " + y1, (float) 0, (float) getHeight() - 40, mTextPaint);
                        } else {
                            flag = 1;
                        }
                    } else if (mode == MULTI) {
                        drawMultiPoint(bitmap_03, bitmap_03, canvas);
                    }
                }
            }

            // The overlay is painted over the markers and text.
            canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
            // Each new image needs a new fit. Clearing isInit lets onLayout fit again once the
            // view size is known, on top of the immediate init call.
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
         * Clamps and centers the current matrix, then refits the image to the view size.
         */
        protected void init() {
            matrixTurning(matrix, this);
            setImageMatrix(matrix);
            setImagePit();
        }

        //초기 이미지 사이즈 설정
        public void setImagePit() {
            // Scales down an image larger than the view so that it fits, then centers any axis
            // shorter than the view. It has no effect before a drawable is set.
            int margin = 0;

            //View Size
            int width = getWidth(),
                    height = getHeight();

            //Image Size
            Drawable d = getDrawable();
            if (d == null) {
                return;
            }
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();
            int scaleType = 0;

            //Image Matrix init.
            float[] matrixValue = new float[9];
            // Starts from the current matrix values and resets translation to 0 before fitting.
            matrix.getValues(matrixValue);

            //image default scale and left, top padding
            float scale = matrixValue[WIDTH],
                    scaleHeight = matrixValue[4];

            matrixValue[Matrix.MTRANS_X] = margin;
            matrixValue[Matrix.MTRANS_Y] = margin;

            //check image scale
            if (imageWidth > width || imageHeight > height) {
                // The taller side picks the first scale, and a second check shrinks it again if
                // the other side still overflows. Image 1440x2400 in a 720x1600 view: height scale
                // 1600/2400 gives a width of 960 > 720, so the scale becomes 720/1440 = 0.5.
                if (imageWidth < imageHeight)
                    scaleType = HEIGHT;
                else
                    scaleType = WIDTH;
                if (scaleType == WIDTH)
                    matrixValue[0] = matrixValue[4] = (float) width / (float) imageWidth;
                if (scaleType == HEIGHT)
                    matrixValue[0] = matrixValue[4] = (float) height / (float) imageHeight;
                int imageToWidth = (int) (matrixValue[0] * imageWidth);
                int imageToHeight = (int) (matrixValue[4] * imageHeight);

                //return to original size over flow scale
                if (imageToWidth > width)
                    matrixValue[0] = matrixValue[4] = (float) width / (float) imageWidth;
                if (imageToHeight > height)
                    matrixValue[0] = matrixValue[4] = (float) height / (float) imageHeight;
            }

            int imageToWidth = (int) (imageWidth * matrixValue[0]);
            int imageToHeight = (int) (imageHeight * matrixValue[4]);

            // Centers short axes. In the example above the scaled height 1200 < 1600, so the Y
            // translation becomes 800 - 600 = 200.
            if (imageToWidth < width)
                matrixValue[Matrix.MTRANS_X] = ((float) width / 2) - ((float) imageToWidth / 2);
            if (imageToHeight < height)
                matrixValue[Matrix.MTRANS_Y] = ((float) height / 2) - ((float) imageToHeight / 2);

            //apply turning
            matrix.setValues(matrixValue);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The listener is only attached to this view, so v is this ImageView.
            ImageView view = (ImageView) v;

            // The first pointer's position is stored on every event type, so the coordinate text
            // always shows the latest position of pointer 0.
            x1 = (int) event.getX(0);
            y1 = (int) event.getY(0);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    // Saves the matrix and clears both flags so a new gesture starts in
                    // single-touch state.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    // The second point is parked at -100 so no second marker shows.
                    touchMove(event.getX(0), event.getY(0), -100, -100);
                    invalidate();
                    bMultiTouch = false;
                    bRelease = false;
                    mode = SINGLE;

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // With two pointers down, the distance is taken before deciding on pinch mode.
                    oldDist = spacing(event);

                    x2 = (int) event.getX(1);
                    y2 = (int) event.getY(1);

                    touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    invalidate();

                    bMultiTouch = true;
                    bRelease = false;

                    // Fingers 10 px apart or less keep mode SINGLE, so later moves neither zoom
                    // nor track the second point.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = MULTI;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Both flags true mark the release state in onDraw; mode is kept so the right
                    // release markers are drawn.
                    bMultiTouch = true;
                    bRelease = true;
                    Log.i("immk", "single-up");
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:

                    // 0xff00 is the pointer index mask. Index 0 lifting means the old second point
                    // becomes the first, so the finger still down keeps marker 01.
                    if ((event.getAction() & 0xff00) == 0) {
                        touchMove(mX2, mY2, mX1, mY1);
                    } else {
                        touchMove(mX1, mY1, mX2, mY2);
                    }
                    Log.i("immk", "multi-up");
                    bMultiTouch = false;
                    bRelease = false;
                    mode = MULTI;
                    // The pass condition: a finger lifted while another is down. It also switches
                    // the result popup to pass/fail.
                    isMultiTouch = true;
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pinch only while two fingers are down in MULTI mode; otherwise only the
                    // first point moves and the second stays where it was.
                    if (mode == MULTI && bMultiTouch) {
                        x2 = (int) event.getX(1);
                        y2 = (int) event.getY(1);
                        touchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        invalidate();
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // The scale is relative to the distance at pointer-down and is applied
                            // to savedMatrix around the midpoint: oldDist 100, newDist 150 gives
                            // 1.5x.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    } else {
                        touchMove(event.getX(0), event.getY(0), mX2, mY2);
                        invalidate();
                    }
                    break;
            }

            // Every event, even one that does not change the matrix, goes through the clamp and
            // refit before the view gets it.
            matrixTurning(matrix, view);
            view.setImageMatrix(matrix);
            return true;
        }

        //Distance measurement
        private float spacing(MotionEvent event) {
            // Straight-line distance between pointers 0 and 1; the caller must have at least two
            // pointers.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        //mid Point draw
        private void midPoint(PointF point, MotionEvent event) {
            // Average of pointers 0 and 1, used as the pivot for pinch scaling.
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * Keeps the matrix in range. It limits translation so the image edges stay outside the
         * view, undoes scales above 10, keeps images that fit at scale 1 or more, refits large
         * images shrunk below the view, and centers short axes.
         */
        private void matrixTurning(Matrix matrix, ImageView view) {
            float[] matrixValue = new float[9];
            matrix.getValues(matrixValue);
            float[] savedValue = new float[9];
            savedMatrix2.getValues(savedValue);

            // Image size is checked against this view's current size; a zero-size view before
            // layout makes the clamps act on 0.
            int width = view.getWidth(),
                    height = view.getHeight();

            //Image Size
            Drawable d = view.getDrawable();
            if (d == null) {
                return;
            }
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();
            int scaleType = 0;

            // Scaled size from the incoming matrix, before any correction below.
            int imageToWidth = (int) (imageWidth * matrixValue[0]);
            int imageToHeight = (int) (imageHeight * matrixValue[4]);
            float scale = matrixValue[WIDTH],
                    scaleHeight = matrixValue[4];

            // Translation is kept within [view - image, 0]. With view width 720 and scaled width
            // 1000, a translation of -400 becomes -280, and +50 becomes 0.
            if (matrixValue[Matrix.MTRANS_X] < (width - imageToWidth))
                matrixValue[Matrix.MTRANS_X] = (width - imageToWidth);
            if (matrixValue[Matrix.MTRANS_Y] < (height - imageToHeight))
                matrixValue[Matrix.MTRANS_Y] = (height - imageToHeight);
            if (matrixValue[Matrix.MTRANS_X] > 0)
                matrixValue[Matrix.MTRANS_X] = 0;
            if (matrixValue[Matrix.MTRANS_Y] > 0)
                matrixValue[Matrix.MTRANS_Y] = 0;

            // Scale above 10 on either axis puts back the scale and translation from the last
            // accepted matrix.
            if (scale > 10 || scaleHeight > 10) {
                matrixValue[0] = savedValue[0];
                matrixValue[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
                matrixValue[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
                matrixValue[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
            }

            if (imageWidth > width || imageHeight > height) {

            } else {
                // Only an image that already fits the view has its scale held at 1 or more, so it
                // cannot shrink below its own size.
                if (matrixValue[0] < 1) matrixValue[0] = 1;
                if (matrixValue[Matrix.MSCALE_Y] < 1) matrixValue[Matrix.MSCALE_Y] = 1;
            }

            // An oversized image zoomed out until it is smaller than the view on both axes is
            // refitted with the same rule as setImagePit.
            if (imageWidth > width || imageHeight > height) {
                if (imageToWidth < width && imageToHeight < height) {

                    if (imageWidth < imageHeight)
                        scaleType = HEIGHT;
                    else
                        scaleType = WIDTH;
                    if (scaleType == WIDTH)
                        matrixValue[0] = matrixValue[4] = (float) width / (float) imageWidth;
                    if (scaleType == HEIGHT)
                        matrixValue[0] = matrixValue[4] = (float) height / (float) imageHeight;
                    imageToWidth = (int) (matrixValue[0] * imageWidth);
                    imageToHeight = (int) (matrixValue[4] * imageHeight);

                    if (imageToWidth > width)
                        matrixValue[0] = matrixValue[4] = (float) width / (float) imageWidth;
                    if (imageToHeight > height)
                        matrixValue[0] = matrixValue[4] = (float) height / (float) imageHeight;
                }
            }

            imageToWidth = (int) (imageWidth * matrixValue[0]);
            imageToHeight = (int) (imageHeight * matrixValue[4]);

            // After the scale is final, axes smaller than the view are centered; this overrides
            // the clamp above for that axis.
            if (imageToWidth < width)
                matrixValue[Matrix.MTRANS_X] = ((float) width / 2) - ((float) imageToWidth / 2);
            if (imageToHeight < height)
                matrixValue[Matrix.MTRANS_Y] = ((float) height / 2) - ((float) imageToHeight / 2);

            matrix.setValues(matrixValue);
            // Remembered as the last good matrix, to be restored when a later scale goes past 10.
            savedMatrix2.set(matrix);
        }

        /**
         * Stores the two marker positions that onDraw uses; callers pass -100 or the previous
         * values to hide or keep a point.
         */
        private void touchMove(float firstX, float firstY, float secondX, float secondY) {
            mX1 = firstX;
            mY1 = firstY;
            mX2 = secondX;
            mY2 = secondY;
        }

        private void drawMultiPoint(Bitmap bitmap01, Bitmap bitmap02, Canvas canvas) {
            // Same 3/4-size rectangle rule as in onDraw for mid-sub-display models; other models
            // draw full size with the top-left at the point minus half the bitmap size.
            if (Common.hasMidSubDispModel()) {
                canvas.drawBitmap(bitmap01, null,
                        new RectF(mX1 - bitmap01.getWidth() / 2,
                                mY1 - bitmap01.getHeight() / 2,
                                mX1 + bitmap01.getWidth() / 4,
                                mY1 + bitmap01.getHeight() / 4),
                        mBitmapPaint);

                canvas.drawBitmap(bitmap02, null,
                        new RectF(mX2 - bitmap02.getWidth() / 2,
                                mY2 - bitmap02.getHeight() / 2,
                                mX2 + bitmap02.getWidth() / 4,
                                mY2 + bitmap02.getHeight() / 4),
                        mBitmapPaint);
            } else {
                canvas.drawBitmap(bitmap01, mX1 - bitmap01.getWidth() / 2, mY1 - bitmap01.getHeight() / 2, mBitmapPaint);
                canvas.drawBitmap(bitmap02, mX2 - bitmap02.getWidth() / 2, mY2 - bitmap02.getHeight() / 2, mBitmapPaint);
            }

            // Draws the texts for both pointers, but not on the frame that first sets flag.
            if (flag != 0) {
                canvas.drawText("X: " + x1 + ", Y: " + y1, (float) 0, (float) getHeight() - 40, mTextPaint);
                canvas.drawText("X: " + x2 + ", Y: " + y2, (float) 0, (float) getHeight() - 20, mTextPaint);
            } else {
                flag = 1;
            }
        }
    }
}
