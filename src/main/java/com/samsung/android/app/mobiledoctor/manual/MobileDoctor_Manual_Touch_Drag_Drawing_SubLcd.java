/*
 * Runs a manual touch-drawing check for the sub display and reports its outcome as a diagnostic
 * result. onCreate decides at once: excluded devices and non-foldable models record N/A, send
 * "TouchDragDrawingSubLcd||na" and finish, while foldable models record PASS and finish without
 * sending that string. The pass, fail and skip buttons set mTotalResult, record the matching
 * result and send the same "name||result" string. The inner view paints finger strokes onto an
 * offscreen bitmap and shares the activity's paint, stroke color and touch coordinates.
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
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AIA", Repair = false, DiagType = DiagType.MANUAL, DiagOrder = 50000)
public class MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.class
            .getSimpleName();

    /**
     * Bitmap size for the drawing view; Bitmap.createBitmap throws if either value is zero or
     * negative.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Lower-case outcome word appended after "||" in the string passed to sendDiagResult.
     */
    private String mTotalResult;

    private Paint mPaint;

    /**
     * Stroke color, replaced with a random opaque color at each touch-down and applied to mPaint
     * before each draw.
     */
    private int color;

    int flag = 0;

    private static final int HIDE_MENU_BAR = 0;
    private static final int DELAY_RESULT = 1;
    int TEXTSIZE = 20;

    boolean isMenu = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true result means the base activity has already handled creation, so no result is
        // recorded here.
        if (handleOnCreate()) {
            return;
        }

        // Excluded diagnostic codes end as N/A, and the toast, result string and N/A record match
        // the non-foldable branch below.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support TouchDragDrawingSubLcd feature - N/A");
            Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.this,
                    R.string.na, Toast.LENGTH_SHORT).show();
            mTotalResult = "na";
            String result = "TouchDragDrawingSubLcd||" + mTotalResult;
            finish();
            sendDiagResult(result);

            setGdResult(Defines.ResultType.NA);

            Log.i(TAG, "[total count] na");
            return;
        }

        // Foldable models record PASS and finish without calling sendDiagResult or showing a
        // toast.
        if (Common.isFolderableModels()) {
            setGdResult(Defines.ResultType.PASS);
            finish();
            return;
        }

        Log.i(TAG, "Not Support TouchDragDrawingSubLcd feature - N/A");
        Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.this,
                R.string.na, Toast.LENGTH_SHORT).show();
        mTotalResult = "na";
        String result = "TouchDragDrawingSubLcd||" + mTotalResult;
        finish();
        sendDiagResult(result);

        setGdResult(Defines.ResultType.NA);

        Log.i(TAG, "[total count] na");
        return;

    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        // Limits this unit to the sub screen.
        return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
    }

    /**
     * Each of the three buttons ends the test with one outcome; any other view id goes to the base
     * class and skips the send below.
     */
    @Override
    public void mOnClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_skip:
            Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.this,
                    R.string.skip, Toast.LENGTH_SHORT).show();
            mTotalResult = "skip";
            setGdResult(Defines.ResultType.USKIP);
            Log.i(TAG, "[total count] Skip");
            break;
        case R.id.btn_fail:
            Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.this,
                    R.string.fail, Toast.LENGTH_SHORT).show();
            mTotalResult = "fail";
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
            break;
        case R.id.btn_pass:
            Toast.makeText(MobileDoctor_Manual_Touch_Drag_Drawing_SubLcd.this,
                    R.string.pass, Toast.LENGTH_SHORT).show();
            mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
            break;
        default:
            super.mOnClick(v);
            return;
        }

        // For example, tapping fail sends "TouchDragDrawingSubLcd||fail".
        String result = "TouchDragDrawingSubLcd||" + mTotalResult;
        finish();
        sendDiagResult(result);
    }

    /**
     * Builds the summary entry under code "AI" and item "Drawing" from the result's string form,
     * then hands it to setResult with the diag code.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt goodInfoTxt = new GdResultTxt("AI", "Drawing",
                Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(getApplicationContext(),
                Utils.getResultString(result), getDiagCode(), "", goodInfoTxt));
    }

    /**
     * The finished strokes live in mBitmap, and onDraw overlays the stroke still in progress from
     * mPath.
     */
    public class DragErrorTestView extends View {
        /**
         * Minimum movement in pixels, on either axis, before a new curve segment is added.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
         Paint mTextPaint;

        private float mX, mY;

        public DragErrorTestView(Context c) {
            super(c);

            // The background image is scaled to the same size and drawn once, so later strokes are
            // painted over it.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight,
                    Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            Bitmap mTempBitmap = BitmapFactory.decodeResource(
                    this.getResources(), R.drawable.empty_phone);
            mTempBitmap = Bitmap.createScaledBitmap(mTempBitmap, mWidth,
                    mHeight, true);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mCanvas.drawBitmap(mTempBitmap, 0, 0, mBitmapPaint);

            mTextPaint = new Paint();
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(TEXTSIZE);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clears to opaque black, then draws the committed bitmap and the live path on top.
            canvas.drawColor(0xFF000000);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            mPaint.setColor(color);
            canvas.drawPath(mPath, mPaint);
        }

        private void touchStart(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            // Each component is cast from a value in [0, 255), so it runs from 0 to 254.
            color = Color.argb(255, (int) (Math.random() * 255),
                    (int) (Math.random() * 255), (int) (Math.random() * 255));
        }

        private void touchMove(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The curve uses the previous point as its control point and ends midway between
                // the old and new points. For example, from (10,10) a move to (12,11) adds
                // nothing, since both deltas are under 4, but a move to (16,10) adds a curve
                // ending at (13,10).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        /**
         * Closes the path at the last accepted point, paints it permanently into mBitmap, and
         * clears the path so onDraw no longer draws it separately.
         */
        private void touchUp() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Writes the activity-level x and y fields rather than locals.
            x = event.getX();
            y = event.getY();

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
            // Returns true for every action so that the move and up events of the gesture keep
            // arriving.
            return true;
        }

    }

    float x, y;

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any exception reported through the bundle is recorded as N/A.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle b, int reconfig) {
        // Ignores the bundle and reconfig value and records only the result type.
        setGdResult(result);
    }

}
