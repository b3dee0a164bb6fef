/*
 * Manual touch-drawing unit (code AI3) that reports its outcome through the shared diagnostics
 * result. onCreate either reports NA and sends "TouchDragDrawing||na" when the test is excluded,
 * or records PASS and closes without setting a layout. mOnClick maps pass, fail and skip buttons
 * to a result string and sends it the same way. The inner view draws finger strokes: a touch down
 * starts a path in a random color, moves extend it with smoothed curves, and lifting commits it
 * onto an offscreen bitmap that onDraw paints each frame, sharing x, y, color and mPaint with the
 * outer activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(
        DiagCode = "AI3",
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_Touch_Drag_Drawing extends MobileDoctorBaseActivity {

    private static final String TAG = "MobileDoctor_Manual_Touch_Drag_Drawing";

    private static final int HIDE_MENU_BAR = 0;
    private static final int DELAY_RESULT = 1;
    private String mTotalResult;
    /**
     * Stroke color picked in touchStart and applied to mPaint in onDraw.
     */
    private int color;

    /**
     * Coordinates of the latest touch event, written by onTouchEvent before each dispatch.
     */
    float x, y;
    int flag = 0;
    int TEXTSIZE = 20;
    private int mHeight;
    private int mWidth;
    private Paint mPaint;
    boolean isMenu = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it has handled creation, nothing further runs here.
        if (handleOnCreate()) return;

        if (isExceptedTest(getDiagCode()) == true) {
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            // The excluded case both sends the legacy "TouchDragDrawing||na" string and records
            // NA.
            mTotalResult = "na";
            String totalResult = "TouchDragDrawing" + "||" + mTotalResult;
            finish();
            sendDiagResult(totalResult);
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            return;
        }

        // Without the exclusion the unit passes at once and closes.
        setGdResult(Defines.ResultType.PASS);
        finish();
        return;
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:
                Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing.this, R.string.pass, Toast.LENGTH_SHORT).show();
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing.this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing.this, R.string.skipped, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }
        // This runs after the pass, fail and skip branches only, so any click
        // reaching here reports mTotalResult and closes.
        String totalResult = "TouchDragDrawing" + "||" + mTotalResult;
        finish();
        sendDiagResult(totalResult);
    }

    private void setGdResult(Defines.ResultType result) {
        String msg = Utils.getResultString(result);
        // Reports under group "AI" and item "Drawing", using the result string as message and
        // summary.
        GdResultTxt gdres = new GdResultTxt("AI", "Drawing", msg);
        setResult(result, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), "", gdres));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any diagnostics exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int which) {
        // Ignores the bundle and index and reports only the result type.
        setGdResult(resultType);
    }

    /**
     * Finger-drawing view; it needs the outer mWidth, mHeight and mPaint set before construction,
     * since its bitmap and drawing use them.
     */
    public class DragErrorTestView extends View {

        /**
         * Minimum move in pixels on either axis before the path grows; from (10,10), a move to
         * (12,13) is ignored while (15,10) is accepted.
         */
        private static final float TOUCH_TOLERANCE = 4;
        /**
         * Offscreen bitmap sized to mWidth by mHeight; finished strokes are kept here across
         * frames.
         */
        private Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        private Canvas mCanvas = new Canvas(mBitmap);
        private Paint mBitmapPaint;
        private Path mPath;
        private float mX, mY;

        Paint mTextPaint;

        public DragErrorTestView(Context context) {
            super(context);

            // The background picture is scaled to the same size and drawn once onto the offscreen
            // bitmap.
            Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.empty_phone), mWidth, mHeight, true);

            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mCanvas.drawBitmap(b, 0, 0, mBitmapPaint);

            mTextPaint = new Paint();
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(TEXTSIZE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clears to black, paints the kept strokes, then the stroke in progress in the current
            // color.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            mPaint.setColor(color);
            canvas.drawPath(mPath, mPaint);
        }

        private void touchStart(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // Each channel is (int)(random*255), so it ranges 0 to 254 and alpha is fully opaque.
            color = Color.argb(255, (int) (Math.random() * 255), (int) (Math.random() * 255), (int) (Math.random() * 255));
        }

        private void touchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves toward the midpoint with the last point as control; from (10,10) to
                // (15,10) the segment ends at (12.5,10).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void touchUp() {
            // Closes the path to the last accepted point, so a final move under the tolerance is
            // not drawn.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            x = event.getX();
            y = event.getY();
            // Only down, move and up are handled; returning true keeps the following events of the
            // gesture coming to this view.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    invalidate();
                    break;
            }
            return true;
        }
    }
}
