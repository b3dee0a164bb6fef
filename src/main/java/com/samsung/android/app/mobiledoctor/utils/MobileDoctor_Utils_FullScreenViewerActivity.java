/*
 * Shows a list of image files one at a time in full screen and lets the user swipe sideways
 * between them. onCreate takes the start index and the path list from the launching Intent.
 * loadNewImage decodes a file, copies it onto a new bitmap and shows it with its path and index.
 * The touch listener drags the image horizontally while a finger moves. On lift it compares the
 * start and end X to step to the next or previous file, and loadNewImage catches a step past
 * either end.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.app.Activity;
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
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;

import java.util.ArrayList;

public class MobileDoctor_Utils_FullScreenViewerActivity extends Activity {

	/**
	 * Static handle to the running activity. onCreate sets it, and onDestroy clears it only if it
	 * still points at this object, so a newer instance is left in place.
	 */
	private static MobileDoctor_Utils_FullScreenViewerActivity instance;
    private ImageView iv;
    private TextView tv;
    private Bitmap bmp, resultBmp;
    private Canvas canvas;
    private Paint paint, linePaint;
    private ColorMatrix colorMatrix;
    private Matrix nomalMatrix, originalMatrix;
    /**
     * Filled with the nine image-matrix values after each swipe that moves to another file.
     */
    private float[] originalValues = new float[9];
    private static final String TAG = "MobileDoctor_Utils_FullScreenViewerActivity";
    private ArrayList<String> fileList;
    private int position;
    private float lineY, lineX;
    private Path linePath;
    private boolean useResultBmp = false;

    // Matrices used to drag the image horizontally
    Matrix touchMatrix = new Matrix();
    Matrix touchSavedMatrix = new Matrix();
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int MOVE = 3;
    static final int FLICK = 4;
    static final int DRAW = 5;
    private static final float TOUCH_TOLERANCE = 4;

	@SuppressWarnings ("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.camera_auto_cell);

		iv = (ImageView) findViewById(R.id.camera_test_result_imageview);
		tv = (TextView) findViewById(R.id.camera_test_result_edittext);
		
		Intent intent = this.getIntent();
		position = intent.getIntExtra("position", 0);
		// Unchecked cast. If the extra is absent the list is null, and the first get in
		// loadNewImage throws into its catch.
		fileList = (ArrayList<String>) intent.getSerializableExtra("fileList");
		loadNewImage(position);
		
		iv.setOnTouchListener(touchListener);

	}

	private void loadNewImage(int pos) {
		try {
			bmp = BitmapFactory.decodeFile(fileList.get(pos));
			// A blank bitmap of the same size and config. Drawing bmp onto it through an identity
			// matrix gives the copy that the view shows.
			resultBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
					bmp.getConfig());
			canvas = new Canvas(resultBmp);
			paint = new Paint();
			colorMatrix = new ColorMatrix();
			nomalMatrix = new Matrix();
			canvas.drawBitmap(bmp, nomalMatrix, paint);
			iv.setScaleType(ScaleType.FIT_CENTER);
			iv.setImageBitmap(resultBmp);

			// For example, pos 2 in a 5-item list shows the path followed by (3/5).
			tv.setText(fileList.get(pos) + " (" + (pos + 1) + "/" + fileList.size() + ")");
			useResultBmp = true;
			// position changes only after every step above succeeds, so a failed load leaves it on
			// the last good image.
			position = pos;
		} catch (Exception e) {
			// Out of range: tell the user and reload the current image
			if (pos == -1)
				Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_first_image), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_last_image), Toast.LENGTH_SHORT).show();
			// Reload only when the failed index differs from the current one. If the current image
			// itself fails, pos equals position and the recursion stops.
			if (pos != position)
				loadNewImage(position);
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		int mode = NONE;
		PointF start = new PointF();
		PointF mid = new PointF();
		float startX = 0;
		float oldDist = 1;

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// MATRIX must be set on every event for setImageMatrix below to move the image,
			// because loadNewImage switches back to FIT_CENTER.
			iv.setScaleType(ScaleType.MATRIX);
			iv.setImageBitmap(resultBmp);
			ImageView view = (ImageView) v;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// When one finger is touching the screen
			case MotionEvent.ACTION_DOWN:
				Log.i(TAG, "action down");
				touchSavedMatrix.set(iv.getImageMatrix());// Save the current
															// matrix
				start.set(event.getX(), event.getY());// Start dragging from here
				mode = DRAG;
				startX = event.getX();
				break;

			// When one finger is moving on the screen
			case MotionEvent.ACTION_MOVE:
				Log.i(TAG, "action move");
				if (mode == DRAG) {// If the mode was Dragging ->
					// Each move starts again from the matrix saved on ACTION_DOWN, so the offset
					// is absolute and not summed. Down at x=300 and now at x=180 shifts the image
					// 120 px left, and Y never changes.
					touchMatrix.set(touchSavedMatrix);
					// Subtract the starting point X from the new point X
					// to get the difference (how much it moved)
					// Then add that to the saved image matrix as a translate
					touchMatrix.postTranslate(event.getX() - start.x, 0);
				}

				view.setImageMatrix(touchMatrix);// Draw image
				view.invalidate();
				break;

			// When one finger is lifted from screen
			case MotionEvent.ACTION_UP:

				// A finger moved left (down at 400, up at 150) loads the next file, and one moved
				// right loads the previous. An equal X loads nothing.
				if (startX > event.getX()) {
					Log.i("test", "Flick Right");
					loadNewImage(position + 1);
					originalMatrix = iv.getImageMatrix();
					originalMatrix.getValues(originalValues);
				} else if (startX < event.getX()) {
					Log.i("test", "Flick Left");
					loadNewImage(position - 1);
					originalMatrix = iv.getImageMatrix();
					originalMatrix.getValues(originalValues);
				}

				break;

			default:
				Log.i("test", "default");
				break;
			}

			// Consuming ACTION_DOWN makes the view deliver the later MOVE and UP events.
			return true;
		}
	};
}
