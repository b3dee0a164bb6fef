/*
 * Shows one image from a list of file paths full screen and lets the user swipe horizontally to
 * step to the next or previous file. The list and starting index come from the launching Intent.
 * loadNewImage decodes a file, copies it into a mutable bitmap and shows that copy. The touch
 * listener drags the view sideways while the finger moves. On release, it compares the release X
 * with the press X to load the neighbouring index. The current index is kept in a field that
 * changes only when a load succeeds.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.util.ArrayList;

public class MobileDoctor_Manual_Camera_FullScreenViewer extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_FullScreenViewer.class.getSimpleName();
    private static MobileDoctor_Manual_Camera_FullScreenViewer instance;
    private Canvas canvas;
    private Paint paint;
    private Bitmap bmp;
    private ArrayList<String> fileList;
    private TextView tv;
    private ImageView iv;
    private Path linePath;
    private int position;
    private float lineX, lineY;
    private Paint linePaint;
    private static final float TOUCH_TOLERANCE = 4.0f;
    private ColorMatrix colorMatrix;
    private Matrix nomalMatrix;
    private Matrix originalMatrix;
    /**
     * Mutable copy of the decoded file. This is the bitmap the ImageView actually displays.
     */
    private Bitmap resultBmp;
    /**
     * Receives the nine values of the image matrix captured right after each swipe-triggered load.
     */
    private float[] originalValues = new float[9];
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int MOVE = 3;
    static final int FLICK = 4;
    static final int DRAW = 5;
    /**
     * touchSavedMatrix holds the image matrix at finger-down, and touchMatrix is rebuilt from it
     * on every move.
     */
    Matrix touchMatrix = new Matrix();
    Matrix touchSavedMatrix = new Matrix();
    private boolean useResultBmp = false;

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle tmpResultGdBundle, int progress) {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result from the base class ends setup here, before any view or Intent data is
        // touched.
        if (handleOnCreate()) {
            return;
        }
        instance = this;
        setContentView(R.layout.camera_auto_cell);
        iv = (ImageView) findViewById(R.id.camera_test_result_imageview);
        tv = (TextView) findViewById(R.id.camera_test_result_edittext);
        Intent intent = getIntent();
        // Defaults to the first entry when the launcher passes no index.
        position = intent.getIntExtra("position", 0);
        fileList = (ArrayList<String>) intent.getSerializableExtra("fileList");
        loadNewImage(position);
        iv.setOnTouchListener(touchListener);
    }

    /**
     * Any failure in the try block, including an index outside the list, leaves the previous image
     * and position in place. It then shows a first-image or last-image toast.
     */
    private void loadNewImage(int postion) {
        try {
            bmp = BitmapFactory.decodeFile(fileList.get(postion));
            // decodeFile gives null for an unreadable file, so getWidth throws here and the catch
            // block handles it.
            resultBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            canvas = new Canvas(resultBmp);
            paint = new Paint();
            colorMatrix = new ColorMatrix();
            nomalMatrix = new Matrix();
            // Drawing with an identity matrix copies the decoded image pixel for pixel into
            // resultBmp.
            canvas.drawBitmap(bmp, nomalMatrix, paint);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(resultBmp);
            // For index 2 of a ten-entry list this shows the path followed by " (3/10)".
            tv.setText(fileList.get(postion) + " (" + (postion + 1) + "/" + fileList.size() + ")");
            useResultBmp = true;
            // The field is updated only after every step above succeeded, so a failed swipe keeps
            // the old index.
            position = postion;
        } catch (Exception e) {
            // Index -1 can only come from swiping back from the first entry; every other failure
            // is reported as the end of the list.
            if(postion == -1) {
                Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_first_image), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_last_image), Toast.LENGTH_SHORT).show();
            }
            // Fall back to the current image, unless that is the one that failed
            if (postion != position) {
                // The nested call passes the stored index, so if that image fails too, its own
                // catch sees equal values and the recursion stops.
                loadNewImage(position);
            }
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        int mode = NONE;
        PointF start = new PointF();
        PointF mid = new PointF();
        float startX = 0;
        float oldDist = 1.f;

        public boolean onTouch(View v, MotionEvent event) {
            // Switching to MATRIX on every event lets setImageMatrix move the image; loadNewImage
            // resets it to FIT_CENTER.
            iv.setScaleType(ImageView.ScaleType.MATRIX);
            iv.setImageBitmap(resultBmp);
            ImageView view = (ImageView) v;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // Pressing at x=300 and releasing at x=120 means the finger moved left, so the
                    // next index is loaded. Equal values load nothing.
                    if (startX > event.getX()) {
                        Log.i("test", "Flick Right");                                // 움직임 시작값이 이벤트 핸들링 후의 값 보다 컸을때. == Flick Right 발생
                        loadNewImage(position + 1);
                        // The freshly loaded image's matrix is read back so the values reflect the
                        // new layout.
                        originalMatrix = iv.getImageMatrix();
                        originalMatrix.getValues(originalValues);
                    } else if (startX < event.getX()) {
                        Log.i("test", "Flick Left");
                        loadNewImage(position - 1);
                        originalMatrix = iv.getImageMatrix();
                        originalMatrix.getValues(originalValues);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "action down");
                    // Saving the matrix at press time makes each move an offset from where the
                    // drag began, not an accumulation.
                    touchSavedMatrix.set(iv.getImageMatrix());
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    startX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "action move");
                    if (mode == DRAG) {
                        touchMatrix.set(touchSavedMatrix);
                        // Only the X difference is applied, so the image slides sideways and never
                        // vertically.
                        touchMatrix.postTranslate(event.getX() - start.x, 0);
                    }
                    view.setImageMatrix(touchMatrix);
                    view.invalidate();
                    break;
                default:
                    Log.i("test", "default");
            }
            // Consuming every event keeps MOVE and UP events coming to this listener after the
            // DOWN.
            return true;
        }
    };

    public boolean onKeyDown(int keycode, KeyEvent ev) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            // The key event is still passed to the base class after finishing.
            finish();
        }
        return super.onKeyDown(keycode, ev);
    }

    @Override
    public void handleGdException(GDBundle receivedGdBundle) {
    }
}
