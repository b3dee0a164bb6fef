/*
 * Runs a manual display check. The tester drags red rectangles over a phone-outline image to mark
 * defect spots, ticks checkboxes that name the defect types, then reports pass, fail or skip. The
 * inner DragTestView draws into an off-screen bitmap and canvas held as fields of the outer
 * activity; that bitmap keeps the background and every finished rectangle. Touch events update the
 * shared start and current coordinates, which both the live preview and the committed drawing
 * read. On a fail the view's drawing cache is first written to a PNG, then a result string built
 * from the result word and the checked boxes is logged and sent.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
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
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.FloatingLinearLayout;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

@DiagnosticsUnitAnno(Repair = true, DiagCode = "AF9", DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Display_Defect extends MobileDoctorBaseActivity {
	private final static String TAG = MobileDoctor_Manual_Display_Defect.class.getSimpleName();
	/**
	 * Screen size used to scale the background image. It comes first from the Common helpers and,
	 * on API 27 and later, is replaced by the real display metrics, which measure the whole
	 * display.
	 */
	private int mHeight;
	private int mWidth;
	private DragTestView drawView;
	boolean isMenu = false;
	boolean isDrawing = false;
	File defect_file = null;
	private String mTotalResult;

	FloatingLinearLayout mFLL;
	private CheckBox chkDot_B, chkLine, chkDot_W, chkDistort;
	public static final float TOUCH_STROKE_WIDTH = 10;
	private Paint mBitmapPaint;
	protected Bitmap mBitmap;
	protected Canvas mCanvas;
	protected Paint mPaint;
	/**
	 * mStartX/mStartY hold the point where the current drag began and mx/my the latest touch
	 * point; drawRectangle reads all four.
	 */
	float mStartX, mStartY, mx, my;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup stops here whenever the base class's handleOnCreate returns true.
		if(handleOnCreate()) return;
		setContentView(R.layout.disp_defect_activity);

		RelativeLayout activity = (RelativeLayout) findViewById(R.id.dispDefectLayout);

		mHeight = Common.getDeviceHeight(this);
        mWidth = Common.getDeviceWidth(this);

		mFLL = (FloatingLinearLayout) findViewById(R.id.floatingLayout);
		addListenerOnChkBox();
		// Immersive flags and short-edge cutout mode are applied only from API 27.
		// NoSuchFieldError is caught, so a runtime without the cutout field leaves the window mode
		// unchanged but keeps the real metrics already read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_FULLSCREEN |
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				mHeight = metrics.heightPixels;
				mWidth = metrics.widthPixels;

				Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(lp);
			} catch (NoSuchFieldError e) {
				Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
			}
		}
		// The view is created after mWidth/mHeight are settled, because its onSizeChanged scales
		// the background to them.
		drawView = new DragTestView(this);
		activity.addView(drawView);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitleDescriptionText("Display Defect", "");
		setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
		// Keeps the checkbox panel above the drawing view, which was added to the layout
		// afterwards and would otherwise cover it.
		mFLL.bringToFront();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds the four defect checkboxes that mOnClick later reads to build the result. Each
	 * listener only shows a toast naming the defect when its box becomes checked; unchecking shows
	 * nothing.
	 */
	public void addListenerOnChkBox() {
		chkDot_B = (CheckBox) findViewById(R.id.checkDot_B);
		chkLine = (CheckBox) findViewById(R.id.checkLine);
		chkDot_W = (CheckBox) findViewById(R.id.checkDot_W);
		chkDistort = (CheckBox) findViewById(R.id.checkDistort);
		chkDot_B.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					Toast.makeText(MobileDoctor_Manual_Display_Defect.this,
								"Black Dot", Toast.LENGTH_LONG).show();
			}
		});
		chkLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					Toast.makeText(MobileDoctor_Manual_Display_Defect.this,
								"Line defect", Toast.LENGTH_LONG).show();
			}
		});
		chkDot_W.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					Toast.makeText(MobileDoctor_Manual_Display_Defect.this,
								"White Dot", Toast.LENGTH_LONG).show();
			}
		});
		chkDistort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					Toast.makeText(MobileDoctor_Manual_Display_Defect.this,
								"Distorted", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onDrawRectangle(Canvas canvas) {
		drawRectangle(canvas, mPaint);
	}

	/**
	 * Orders the two corners so left <= right and top <= bottom whatever the drag direction. For
	 * example, a drag from (300,400) to (100,50) draws left 100, top 50, right 300, bottom 400.
	 */
	private void drawRectangle(Canvas canvas, Paint paint) {
		float right = mStartX > mx ? mStartX : mx;
		float left = mStartX > mx ? mx : mStartX;
		float top = mStartY > my ? my : mStartY;
		float bottom = mStartY > my ? mStartY : my;
		canvas.drawRect(left, top, right, bottom, paint);
	}

	/**
	 * Inner class, so it can write the activity's bitmap, canvas and paint fields directly; every
	 * constructor builds the same red stroke paint through init.
	 */
	public class DragTestView extends View {

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A new bitmap is made on every size change, so rectangles committed earlier are
			// dropped. The background is scaled to the activity's screen size, not to w and h, so
			// it fills the view exactly only when the two match.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.empty_phone);
			b = Bitmap.createScaledBitmap(b, mWidth, mHeight, true);
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mCanvas.drawBitmap(b, 0, 0, mBitmapPaint);

		}

		public DragTestView(Context context) {
			super(context);
			init();
		}

		public DragTestView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public DragTestView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		public void init() {
			mPaint = new Paint(Paint.DITHER_FLAG);
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(getContext().getResources()
					 .getColor(android.R.color.holo_red_light));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(TOUCH_STROKE_WIDTH);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Clears to transparent, paints the committed bitmap, then draws the rectangle from
			// the start point to the current point as a live preview.
			canvas.drawColor(0);
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
			onDrawRectangle(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event moves the current point, so during a move only the preview changes. The
			// rectangle is committed to mCanvas only on ACTION_UP; other actions just trigger a
			// redraw.
			mx = event.getX();
			my = event.getY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				isDrawing = true;
				mStartX = mx;
				mStartY = my;
				break;
			case MotionEvent.ACTION_UP:
				isDrawing = false;
				drawRectangle(mCanvas, mPaint);
				break;
			}
			invalidate();
			return true;
		}

		/**
		 * Paints the scaled background over mCanvas, hiding every committed rectangle; the caller
		 * must invalidate to show it. mCanvas exists only after onSizeChanged has run.
		 */
		public void cleanCanvas() {
			Log.i(TAG, "clear_canvas");
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.empty_phone);
			b = Bitmap.createScaledBitmap(b, mWidth, mHeight, true);

			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mCanvas.drawBitmap(b, 0, 0, mBitmapPaint);
		}
	}

	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pass:
			Toast.makeText(MobileDoctor_Manual_Display_Defect.this, R.string.pass, Toast.LENGTH_SHORT).show();
			mTotalResult = "pass";
			setGdResult(Defines.ResultType.PASS);

			Log.i(TAG, "[total count] pass");
			break;

		case R.id.btn_fail:
			// Only the fail path saves the marked screen, and it does so before the result is
			// recorded.
			saveImage();

			Toast.makeText(MobileDoctor_Manual_Display_Defect.this, R.string.fail, Toast.LENGTH_SHORT).show();
			mTotalResult = "fail";
			setGdResult(Defines.ResultType.FAIL);

			Log.i(TAG, "[total count] fail");
			break;

		case R.id.btn_skip:
			Toast.makeText(MobileDoctor_Manual_Display_Defect.this, R.string.skipped, Toast.LENGTH_SHORT).show();
			mTotalResult = "skip";
			setGdResult(Defines.ResultType.USKIP);

			Log.i(TAG, "[total count] Skip");
			break;

		default:
			super.mOnClick(v);
			return;
		}

		// With the line and white-dot boxes ticked on a fail, this builds
		// "DisplayDefect||fail&&chkLine/chkDot_W/"; with none ticked, nothing follows "&&".
		StringBuffer sb = new StringBuffer();
		if (chkDot_B.isChecked())
			sb.append("chkDot_B/");
		if (chkLine.isChecked())
			sb.append("chkLine/");
		if (chkDot_W.isChecked())
			sb.append("chkDot_W/");
		if (chkDistort.isChecked())
			sb.append("chkDistort/");
		String resultString = "DisplayDefect||" + mTotalResult + "&&" + sb;
		Log.i(TAG, "[total data] : " + resultString);
		finish();
		sendDiagResult(resultString);
	}

	/**
	 * Writes the view's drawing cache as DisplayDefect.png in a DisplayDefect_cache folder under
	 * external storage, replacing any earlier file, then broadcasts a media-scan request for it.
	 * Any exception is printed and swallowed, so the caller goes on to record the fail whether or
	 * not the file was written.
	 */
	public void saveImage() {
		try {
			drawView.setDrawingCacheEnabled(true);
			Bitmap saveBmp = drawView.getDrawingCache();

			File photo = null;
			FileOutputStream out = null;

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				defect_file = new File(Environment.getExternalStorageDirectory(), "DisplayDefect_cache");
				if (!defect_file.exists()) {
					defect_file.mkdirs();
				}
				photo = new File(defect_file.getAbsolutePath() + File.separator + "DisplayDefect.png");
			} else {
				photo = null;
			}

			out = new FileOutputStream(photo);
			saveBmp.compress(Bitmap.CompressFormat.PNG, 10, out);
			out.close();

			if (photo != null) {
				Log.i(TAG, "Delete_targetFile.getName() : " + photo.getName());
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(photo));
				sendBroadcast(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back and Home wipe the marks and return true, so the base class never sees those keys; other
	 * keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "keydown:" + keyCode);
		switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_BACK:
		case android.view.KeyEvent.KEYCODE_HOME:
			drawView.cleanCanvas();
			drawView.invalidate();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Wraps the result type in a result text labelled "AF" and "DisplayDefect" and passes it with
	 * the diag code to the base class's setResult.
	 */
	private void setGdResult(Defines.ResultType resultType) {
		GdResultTxt gdResultTxt = new GdResultTxt("AF", "DisplayDefect", Utils.getResultString(resultType));
		GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this,
			Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
		setResult(resultType, gdResultTxtBuilder);
	}		
	/**
	 * A diagnostic exception is recorded as NA through the one-argument setGdResult.
	 */
	@Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }
    /**
     * The base-class overload ignores the bundle and error id and funnels into the same
     * one-argument method.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int gdErrorResId) {
        setGdResult(resultType);
    }
}
