/*
 * Full-screen view for display calibration that shows one pattern at a time, chosen by PatchType:
 * a decoded image file, a solid colour rectangle sized by an area ratio, a rotatable cross, a
 * checkerboard in the activity's calibration colour, or a single vertical line. Each setter
 * changes PatchType and the data that pattern needs, then calls invalidate so onDraw repaints.
 * onDraw reads calibration colours, the line position and the part-mode grid from the owning
 * activity, and display sizes from BurninCompensatorContext. It can then black out all but one
 * grid cell. A one-shot flag makes the next draw send a process signal over the network.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;

import java.util.ArrayList;

public class PatchView10bit extends AppCompatImageView {
    /**
     * Owning activity; it supplies the window for display flags and the calibration colour, line
     * position and part-mode grid fields that onDraw reads.
     */
    private final MobileDoctorManualBurnInCalTest mainActivity;
    /**
     * Pattern ids stored in PatchType; onDraw has its own branch only for SOLID_8, CALI, CALI2 and
     * CALI_EDGE.
     */
    static final int PATCHTYPE_IMAGE = 0;
    static final int PATCHTYPE_SOLID_10 = 1;
    static final int PATCHTYPE_CALI = 2;
    static final int PATCHTYPE_AGING = 3;
    static final int PATCHTYPE_CALI2 = 4;
    public static final int PATCHTYPE_SOLID_8 = 5;
    static final int PATCHTYPE_SOLID_16 = 6;
    static final int PATCHTYPE_CALI_EDGE = 7;

    int mR = 1023, mG = 1023, mB = 1023;
    float mRatio = 100.0f;
    /**
     * When null, the SOLID_8 patch fills the whole canvas; otherwise only this rectangle is
     * coloured and the rest is black. setRGB8 always sets it.
     */
    Rect mSolidRect = null;

    /**
     * One-shot flag: the next onDraw sends the process signal after drawing and clears the flag,
     * so each set produces one signal.
     */
    public boolean sendToDoneSignal = false;

    public int PatchType = PATCHTYPE_CALI;
    /**
     * Holds 15 opaque colours: seven that use channel value 255, then eight that use 128, and each
     * group includes black.
     */
    ArrayList<Integer> mAgingSequence = new ArrayList<>();
    int mAgingIndex = 0;

    public PatchView10bit(MobileDoctorManualBurnInCalTest activity, Context context)   {
        super(context);
        mainActivity = activity;

        // Must follow the assignment of mainActivity, because setKeepOnScreen reads it.
        setKeepOnScreen(true);
        mainActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.i("MobileDoctorManualBurnInCalTest", "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            // From Android P on, short-edges cutout mode lets the window, and so the patterns,
            // extend into the display cutout area.
            WindowManager.LayoutParams layoutParams = mainActivity.getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            mainActivity.getWindow().setAttributes(layoutParams);
        }

        mAgingSequence.add(Color.argb(255,255,0,0));
        mAgingSequence.add(Color.argb(255,0,255,0));
        mAgingSequence.add(Color.argb(255,0,0,255));
        mAgingSequence.add(Color.argb(255,0,0,0));
        mAgingSequence.add(Color.argb(255,255,255,255));
        mAgingSequence.add(Color.argb(255,255,255,0));
        mAgingSequence.add(Color.argb(255,255,0,255));

        mAgingSequence.add(Color.argb(255,128,0,0));
        mAgingSequence.add(Color.argb(255,0,128,0));
        mAgingSequence.add(Color.argb(255,0,0,128));
        mAgingSequence.add(Color.argb(255,0,0,0));
        mAgingSequence.add(Color.argb(255,128,128,128));
        mAgingSequence.add(Color.argb(255,128,128,0));
        mAgingSequence.add(Color.argb(255,0,128,128));
        mAgingSequence.add(Color.argb(255,128,0,128));
    }

    public void setKeepOnScreen(boolean on) {
        // To prevent the screen from dimming, display off
        if(on) {
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    Bitmap mBitmap = null;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("MobileDoctorManualBurnInCalTest", "view Width:"+getWidth()+" / view Height:"+getHeight());
        // Image and 10/16-bit solid patches draw nothing extra here
        if(PatchType == PATCHTYPE_SOLID_8) {
           if (mSolidRect == null) {
                canvas.drawARGB(0xff, mR, mG, mB);
            } else {
                canvas.drawARGB(0xff, 0, 0, 0);
                Paint paint = new Paint();
                paint.setARGB(0xff, mR, mG, mB);
                canvas.drawRect(mSolidRect, paint);
            }
        }
        else if(PatchType == PATCHTYPE_CALI) {
            canvas.drawARGB(0xff, 0, 0, 0);
            Paint paint = new Paint();
            paint.setARGB(0xff, 255, 255, 255);
            paint.setStrokeWidth(10);

            double rad;
            // The cross is rotated by the device's calibration angle. At 0 degrees the four rays
            // point up, down, left and right, because screen y grows downward and 270 degrees
            // points up.
            double degrees=BurninDevice.getInstance().getCaliAngle();
            int cx,cy;
            cx = BurninCompensatorContext.DISPLAY_W/2;
            cy = BurninCompensatorContext.DISPLAY_H/2;
            rad = (270 + degrees) * ((Math.PI) / 180);
            // Each ray is as long as the full screen height or width, twice the distance to the
            // edge, so it still reaches the border when rotated; the canvas clips the rest.
            // Example: on 1080x2400 at 0 degrees the centre is (540,1200) and this ray ends at
            // (540,-1200).
            canvas.drawLine(cx,cy,cx+(int)(2*BurninCompensatorContext.DISPLAY_H/2*Math.cos(rad)), cy+(int)(2*BurninCompensatorContext.DISPLAY_H/2*Math.sin(rad)),paint);
            rad = ( 90 + degrees) * ((Math.PI) / 180);
            canvas.drawLine(cx,cy,cx+(int)(2*BurninCompensatorContext.DISPLAY_H/2*Math.cos(rad)), cy+(int)(2*BurninCompensatorContext.DISPLAY_H/2*Math.sin(rad)),paint);

            rad = (180 + degrees) * ((Math.PI) / 180);
            canvas.drawLine(cx,cy,cx+(int)(2*BurninCompensatorContext.DISPLAY_W/2*Math.cos(rad)), cy+(int)(2*BurninCompensatorContext.DISPLAY_W/2*Math.sin(rad)),paint);
            rad = (  0 + degrees) * ((Math.PI) / 180);
            canvas.drawLine(cx,cy,cx+(int)(2*BurninCompensatorContext.DISPLAY_W/2*Math.cos(rad)), cy+(int)(2*BurninCompensatorContext.DISPLAY_W/2*Math.sin(rad)),paint);
        } else if(PatchType == PATCHTYPE_CALI2) {
            // Checker cell size; both values must be non-zero, or the divisions below throw.
            int[] wh = MobileDoctorManualBurnInCalTest.mBurninDevice.getCheckerSize();
            int patchWidth = wh[0];
            int patchHeight = wh[1];
            // Integer division, so any strip narrower than one cell at the bottom and right keeps
            // the black clear colour. Example: width 1080 with cell width 100 gives 10 columns and
            // an 80-pixel black strip.
            int rowCount = BurninCompensatorContext.DISPLAY_H/patchHeight;
            int columnCount = BurninCompensatorContext.DISPLAY_W/patchWidth;

            Paint color_cali = new Paint();
            Paint color_black = new Paint();
            Paint color_white = new Paint();

            color_cali.setARGB(0xff, mainActivity.caliR, mainActivity.caliG, mainActivity.caliB); // R,G,B
            color_black.setARGB(0xff, 0, 0, 0); // R,G,B (Black)
            // The border colour takes 255 in each channel where the calibration colour is
            // non-zero, so calibration colour (200,0,0) gives a pure red border.
            color_white.setARGB(0xff, mainActivity.caliR>0?0xff:0, mainActivity.caliG>0?0xff:0, mainActivity.caliB>0?0xff:0);

            canvas.drawARGB(255, 0, 0, 0); // Clear

            // With a camera hole, row 0 is skipped and stays black.
            int initRow = BurninDevice.hasCameraHole()? 1 : 0;

            for(int i=initRow; i<rowCount; ++i) {
                for(int j=0; j<columnCount; ++j) {
                    // Odd rows put the calibration colour in even columns and even rows put it in
                    // odd columns, so the colours alternate both across and down.
                    if(i%2==1) {
                        if(j%2==0)
                            canvas.drawRect(patchWidth*(j),   patchHeight*(i),   patchWidth*(j+1),   patchHeight*(i+1), color_cali);
                        else
                            canvas.drawRect(patchWidth*(j),   patchHeight*(i),   patchWidth*(j+1),   patchHeight*(i+1), color_black);
                    } else {
                        if(j%2==0)
                            canvas.drawRect(patchWidth*(j),   patchHeight*(i),   patchWidth*(j+1),   patchHeight*(i+1), color_black);
                        else
                            canvas.drawRect(patchWidth*(j),   patchHeight*(i),   patchWidth*(j+1),   patchHeight*(i+1), color_cali);
                    }
                }
            }

            color_white.setStyle(Paint.Style.STROKE);
            // The border is 4 pixels wide when getIndexOf ranks the current short name at or after
            // the reference model name, and 8 pixels otherwise.
            if(BurninDevice.getIndexOf("S21")<=BurninDevice.getIndexOf(BurninDevice.getShortName())) {
                color_white.setStrokeWidth(4);
            } else {
                color_white.setStrokeWidth(8);
            }
            // The rectangle edges sit on the last pixel row and column, so the whole stroke
            // outline lands on the display.
            canvas.drawRect(0,0,BurninCompensatorContext.DISPLAY_W-1,BurninCompensatorContext.DISPLAY_H-1, color_white);
        } else if(PatchType==PATCHTYPE_CALI_EDGE) {
            // Draw like "I"
            Paint paint_w = new Paint();
            Paint paint_r = new Paint();
            Paint paint_g = new Paint();
            Paint paint_b = new Paint();

            paint_w.setARGB(0xff, 0xff, 0xff, 0xff); // R,G,B (White)
            paint_r.setARGB(0xff, 0xff, 0    , 0);    // R,G,B (Red)
            paint_g.setARGB(0xff, 0   , 0xff , 0);    // R,G,B (Green)
            paint_b.setARGB(0xff, 0   , 0    , 0xff); // R,G,B (Blue)

            canvas.drawARGB(255, 0, 0, 0);                              // Clear

            // A default Paint has stroke width 0, so this draws a one-pixel green hairline at
            // column caliX over the full height.
            canvas.drawLine(mainActivity.caliX, 0, mainActivity.caliX, BurninCompensatorContext.DISPLAY_H, paint_g);

            Log.i("MobileDoctorManualBurnInCalTest", "caliX="+mainActivity.caliX);
        }

        // This runs after every pattern, so it masks any type: the screen is split into
        // partWidthCount by partHeightCount cells and every cell except the selected one is
        // painted black. Example: 1080x2400 with a 2x2 grid, width index 0 and height index 1
        // leaves only (0,1200)-(540,2400) visible. Leftover pixels from the integer division are
        // never masked.
        if(mainActivity.partModeEnable) {
            int pw = BurninCompensatorContext.DISPLAY_W / mainActivity.partWidthCount;
            int ph = BurninCompensatorContext.DISPLAY_H / mainActivity.partHeightCount;
            Paint mPaint = new Paint();
            mPaint.setARGB(255, 0, 0, 0);

            for(int r = 0; r < mainActivity.partHeightCount; r++) {
                for (int c = 0; c < mainActivity.partWidthCount; c++) {
                    if( r != mainActivity.partHeightIndex || c != mainActivity.partWidthIndex ) {
                        canvas.drawRect(pw * c, ph * r, pw * (c + 1), ph * (r + 1), mPaint);
                    }
                }
            }
        }

        // The signal is sent from inside onDraw, after this frame's drawing calls, and the flag is
        // cleared so later redraws do not send it again.
        if(sendToDoneSignal) {
            new NetworkSender().sendProcessSignal();
            sendToDoneSignal = false;
        }
    }

    public void setCali() {
        PatchType = PATCHTYPE_CALI;
        invalidate();
    }

    public void setCali2() {
        PatchType = PATCHTYPE_CALI2;
        invalidate();
    }

    public void setCaliEdge() {
        PatchType = PATCHTYPE_CALI_EDGE;
        invalidate();
    }

    public void setImage(String filename) {
        PatchType = PATCHTYPE_IMAGE;

        // The previous bitmap is recycled before the next is decoded, so only one decoded image is
        // held at a time.
        if(mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        // decodeFile returns null for a missing or undecodable file, and the view then shows no
        // image.
        mBitmap = BitmapFactory.decodeFile(filename);
        setImageBitmap(mBitmap);

        invalidate();
    }

    public void setImageOffsetScale(int x, int y, float r_x, float r_y) {

        // Scale is applied before translation, so a source point p maps to p*scale + offset; with
        // scale 2 and x 10, source x 5 lands at 20. ImageView applies this matrix only when its
        // scale type is MATRIX.
        Matrix mx = new Matrix();
        mx.postScale(r_x,r_y);
        mx.postTranslate(x,y);

        setImageMatrix(mx);

        invalidate();
    }

    public void setRGB8(int R,int G,int B, int ratio) {
        PatchType = PATCHTYPE_SOLID_8;

        // Each side is scaled by the square root of the percentage, so the rectangle's area is
        // ratio percent of the view, and the added 0.5 rounds on the int cast. Example: 1080x2400
        // at 25 gives 540x1200 placed at (270,600). The view must already be laid out, or width
        // and height are 0 and the rectangle is empty.
        double solid_w = getWidth() * Math.sqrt(ratio/100.0d) + 0.5d;
        double solid_h = getHeight() * Math.sqrt(ratio/100.0d) + 0.5d;

        int x = (getWidth() - (int) solid_w) / 2;
        int y = (getHeight() - (int) solid_h) / 2;
        mSolidRect = new Rect(x, y, x + (int) solid_w, y + (int) solid_h);

        mR = R;
        mG = G;
        mB = B;
        mRatio = ratio;

        invalidate();
    }
}
