/*
 * Runs a manual touch test in which the user drags a finger until every cell of a grid on the
 * screen has been touched: a column of cells down each side, a row across the top and the bottom,
 * and two diagonal bands. The activity builds two views in a frame: a SurfaceView that owns the
 * cells, the finger trail and a background draw thread, and an overlay view that receives the
 * offscreen canvas. Touch events on the UI thread mark cells and queue points in the shared static
 * arPoints list, and the draw thread paints them onto an offscreen bitmap and posts each frame.
 * Once every cell is marked, the next finger lift reports a pass. The pass, fail and skip buttons
 * and a volume-key dialog end the test another way, and the result bundle carries the untouched
 * cell ids and a PNG of the bitmap.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyPoint;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyRect;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.util.ArrayList;
import java.util.Iterator;
import com.samsung.android.compat.SemCompat;

/**
 * Manual test item - touch drag over a grid
 */
@DiagnosticsUnitAnno(DiagCode = "AI2" , DiagOrder = 30090, Repair = false, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Touch_Drag_Grid extends MobileDoctorBaseActivity {
	/**
	 * Constants
	 */
	private static final String TAG = "MobileDoctor_Manual_Touch_Drag_Grid";
	private static final int HIDE_MENU_BAR = 0;
	/**
	 * Members
	 */
	FrameLayout frame;
	protected View layout;
	private MobileDoctor_Check_GridDiagnosisDragViewSurface myView = null;
	private MobileDoctor_Check_GridDiagnosisView arrowView = null;
	private String mTotalResult;
	private volatile boolean shouldStop = false;
	private volatile Thread drawThread;
	private int sec;
	private AlertDialog mDialog;
	private DisplayMetrics mDisplayMetrics;
	Iterator<MobileDoctor_Utils_DragMyRect> rectIterator;
	public static ArrayList<MobileDoctor_Utils_DragMyPoint> arPoints;
	private volatile boolean mCheckUp;
	boolean isMenu = false;
	private  static boolean isNeededSetDisp = false;
	private int HEIGHT_BASIS_SIZE = 15;
	private int WIDTH_BASIS_SIZE = 11;
	private int HEIGHT_BASIS_CROSS_SIZE = 19;
	private int WIDTH_BASIS_CROSS_SIZE = 11;
	private int HEIGHT_BASIS_CROSS = 40;
	private int WIDTH_BASIS_CROSS = 40;
	/**
	 * Holds one more paint than there are cells: with the defaults that is 15*2 + 11*2 + 40*2 + 1
	 * = 133 paints for 132 cells, and the extra last white paint fills the whole background in
	 * surfaceCreated. Any change to the cell counts must keep this sum matched to the loops in
	 * setPaints.
	 */
	private int TOTAL_SIZE = HEIGHT_BASIS_SIZE * 2 + WIDTH_BASIS_SIZE * 2 + HEIGHT_BASIS_CROSS * 2 + 1;
	private boolean isSendResult = false;
	//////////////////////////////Overrided Methods/////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (handleOnCreate()) return;

		setContentView(R.layout.display_griddiagnosismain);

		// Devices whose model string contains either token get 10 rows per side column, and
		// TOTAL_SIZE must then be recomputed, giving 123 paints for 122 cells.
		if (Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44")) {
			HEIGHT_BASIS_SIZE = 10;
			TOTAL_SIZE = HEIGHT_BASIS_SIZE * 2 + WIDTH_BASIS_SIZE * 2 + HEIGHT_BASIS_CROSS * 2 + 1;
		}

		// A device excluded from this test finishes at once with an N/A result and builds no
		// views, so myView stays null and the not-checked list reads "Unknown".
		if(isExceptedTest(getDiagCode())){
			Log.i(TAG, "Not Support TouchDragGrid feature - N/A");
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			mTotalResult = "na";
			String na_msg = "TouchDragGrid||" + mTotalResult;
			finish();
			sendDiagResult(na_msg);
			setGdResult(Defines.ResultType.NA);
			Log.i(TAG, "[total count] na");
			return;
		}

		setTitleDescriptionText(getResources().getString(R.string.IDS_INPUT_SUB_GRID_DRAG), getResources().getString(R.string.IDS_INPUT_SUB_GRID_DRAG_GUIDE));
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

		// Guards against reporting twice, because both a finger lift and a button press can end
		// the test.
		isSendResult = false;

		frame = (FrameLayout) findViewById(R.id.frame);
		arPoints = new ArrayList<MobileDoctor_Utils_DragMyPoint>();

		// On a sub display of a folding model the views are not built here; the static flag defers
		// their creation to onConfigurationChanged once the reported display type changes.
		if (Common.isFolderableModels() && isSubDisplay()){
			isNeededSetDisp = true;
		}else {
			isNeededSetDisp = false;
			if (Build.VERSION.SDK_INT >= 27 ) {
				try {
					Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					getWindow().setAttributes(attrs);
				}catch (NoSuchFieldError error){
					Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
				}
			}
			// mDisplayMetrics must be filled before the surface view is constructed, since its
			// constructor calls setPaints, which sizes every cell from these metrics. arrowView
			// must also exist before the surface is created, because surfaceCreated hands it the
			// canvas.
			mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			arrowView = new MobileDoctor_Check_GridDiagnosisView(this, mDisplayMetrics);
			myView = new MobileDoctor_Check_GridDiagnosisDragViewSurface(this);

			frame.addView(myView);
			frame.addView(arrowView);
		}


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Build.VERSION.SDK_INT >= 27 ) {
			try {
				Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(attrs);
			}catch (NoSuchFieldError error){
				Log.i(TAG, "not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
			}
		}
		// Builds the deferred views only once, when the flag set in onCreate is still pending and
		// the new configuration reports display type 0. The flag is cleared first so that later
		// configuration changes do not add a second pair of views.
		if (SemCompat.semDisplayDeviceType(newConfig) == 0 && isNeededSetDisp){
			isNeededSetDisp = false;
			frame = (FrameLayout) findViewById(R.id.frame);
			mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			arrowView = new MobileDoctor_Check_GridDiagnosisView(this, mDisplayMetrics);
			myView = new MobileDoctor_Check_GridDiagnosisDragViewSurface(this);

			frame.addView(myView);
			frame.addView(arrowView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only volume down is taken here; it opens a dialog and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Log.i(TAG, "onKeyDown : KEYCODE_VOLUME_UP_DOWN");
			Dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void Dialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.IDS_INPUT_SUB_GRID_DRAG_VOLUME_FAIL));
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Log.i(TAG, "keyCode : " + keyCode + "  event.getRepeatCount() : " + event.getRepeatCount());
				// Inside the dialog a first press of volume up, not a repeat, records a fail with
				// the untouched cell list, and back only closes the dialog. Returning false lets
				// the dialog keep its default key handling.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					Log.i(TAG, "KEYCODE_VOLUME_DOWN");
					mTotalResult = "fail";
					finish();
					sendDiagMessage(new GDNotiBundle("DRAG_GRID")
							.putString("NOT_CHECKED_LIST", getNotcheckList()));
					setGdResult(Defines.ResultType.FAIL);
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log.i(TAG, "KEYCODE_BACK");
					dialog.dismiss();
				}
				return false;
			}
		});

		AlertDialog alertDialog = alert.create();
		// Kept so that onDestroy can dismiss a dialog that is still showing.
		mDialog = alertDialog;
		alertDialog.show();
	}

	private boolean isSubDisplay(){
		// Returns true only when the platform API version is at least 2802 and the current
		// configuration reports display type 5.
		if(SEPVerManager.getSEPApiVer() >= 2802
				&& SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handleOnResume()) return;

		Log.i(TAG, "[devuser] resume!!");
		// myView is null when the test was N/A or when views are still deferred to a later
		// configuration change.
		if (myView != null) {
			myView.resume();
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
				View.SYSTEM_UI_FLAG_FULLSCREEN|
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onPause() {
		// Setting shouldStop through pause lets the draw loop exit; onResume starts a new thread
		// through resume.
		if (myView != null) {
			myView.pause();
		}
		super.onPause();
	}

	/**
	 * Kill dialog if activity destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(TAG, "onWindowFocusChanged : " + hasFocus);
		// Applies the same immersive flags as onResume each time the window gains focus again, for
		// example after the volume-key dialog closes.
		if(hasFocus){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
					View.SYSTEM_UI_FLAG_FULLSCREEN|
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

	}

	/**
	 * Set test result
	 */
	private void setGdResult(Defines.ResultType result) {
		// Every result path builds the same notification bundle of untouched cells; the image is
		// added only when the grid view exists.
		GDNotiBundle bundle = new GDNotiBundle("DRAG_GRID")
				.putString("NOT_CHECKED_LIST", getNotcheckList());

		if(myView != null) {
			String path = "";
			// In repair mode the dump goes under /data/log and the directory is opened up with
			// chmod so other processes can read it; otherwise it goes to shared storage.
			if (Utils.isDeviceUserRepairMode(this)) {
				path = "/data/log/GDDump";
			} else {
				path = "/sdcard/GDDump";
			}
			Utils.tryCreateDir(path);
			if (Utils.isDeviceUserRepairMode(this)) {
				try {
					Runtime.getRuntime().exec("chmod -R 707 /data/log/GDDump");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

            String grid_path =  path + "/AI2_grid.png";

            // Saves the offscreen bitmap, which holds the green cells and the finger trail, as a
            // PNG and attaches its bytes as Base64.
            byte[] image = Utils.saveScreenShotByBitmap(this, myView.mBitmap, grid_path);

			bundle.putString("IMAGE", Base64.encodeToString(image, Base64.DEFAULT));
		}

		sendDiagMessage(bundle);

		GdResultTxt resultTxt = new GdResultTxt("AI", "Grid", Utils.getResultString(result));

		GdResultTxtBuilder sb = new GdResultTxtBuilder(getApplicationContext(),
				Utils.getResultString(result), getDiagCode(), "", resultTxt);

		setResult(result, sb);
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		// Any diagnostic exception is reported as N/A through the same path as a normal result.
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle bundle, int execCode) {
		// The bundle and exec code are ignored; every result is routed to the single-argument
		// version.
		setGdResult(result);
	}

	/**
	 * Event definition on button click
	 */
	@Override
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pass:

				Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
				mTotalResult = "pass";
				setGdResult(Defines.ResultType.PASS);
				Log.i(TAG, "[total count] pass");
				break;

			case R.id.btn_fail:

				Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
				mTotalResult = "fail";
				sendDiagMessage(new GDNotiBundle("DRAG_GRID")
						.putString("NOT_CHECKED_LIST", getNotcheckList()));
				setGdResult(Defines.ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
				break;

			case R.id.btn_skip:
				Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
				mTotalResult = "skip";
				setGdResult(Defines.ResultType.USKIP);
				Log.i(TAG, "[total count] Skip");
				break;

			default:
				super.mOnClick(v);
				break;
		}

		// For ids handled by the parent class, mTotalResult keeps its previous value, which may
		// still be null. The activity still finishes, and the result string is sent only if
		// nothing was sent earlier.
		String finalResult = "TouchDragGrid||" + mTotalResult;
		Log.i(TAG, "test pass and go to next TC");
		finish();

		if(!isSendResult) {
			sendDiagResult(finalResult);
			isSendResult = true;
		}
	}

	/**
	 * Joins the ids of untouched cells, each followed by a slash, for example "L0/T3/DD12/". It
	 * returns an empty string when every cell was touched and "Unknown" when no grid view was
	 * built.
	 */
	private String getNotcheckList(){
		String notCheckedList;
		if(myView != null){
			rectIterator = myView.getRect().iterator();
			notCheckedList = "";
			while(rectIterator.hasNext()){
				MobileDoctor_Utils_DragMyRect rect = rectIterator.next();
				if (!rect.rDraw) notCheckedList += rect.id + "/";
			}
		}else{
			notCheckedList = "Unknown";
		}

		Log.i(TAG, "getNotcheckList : " + notCheckedList);
		return notCheckedList;
	}
	/**
	 * View for test
	 */
	public class MobileDoctor_Check_GridDiagnosisDragViewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

		Bitmap mBitmap;

		// Context
		private Context mContext;

		// Layout
		private LinearLayout layout;

		// SurfaceHolder
		SurfaceHolder mHolder;

		// Draw
		Canvas canvas;
		private MobileDoctor_Utils_DragMyPoint point;

		// Thread
		Handler mHandler;
		Message msg;

		// Arraylist of grid
		private ArrayList<Paint> paintFs = new ArrayList<Paint>();
		private ArrayList<Paint> paintFs2 = new ArrayList<Paint>();
		private ArrayList<Paint> paintSs = new ArrayList<Paint>();
		/**
		 * Cells in build order: left column, right column, top row, bottom row, then the two
		 * diagonals. Index i of this list uses paint i of each paint list.
		 */
		private ArrayList<MobileDoctor_Utils_DragMyRect> rects = new ArrayList<MobileDoctor_Utils_DragMyRect>();

		// Touch position
		private int posX;
		private int posY;

		// Grid constants
		private int color;
		private int rectGroup;

		public MobileDoctor_Check_GridDiagnosisDragViewSurface(Context context) {
			super(context);
			mContext = context;
			mHolder = getHolder();
			mHolder.addCallback(this);

			// Set paints
			setPaints();
		}

		public MobileDoctor_Check_GridDiagnosisDragViewSurface(Context context, AttributeSet set) {
			// This constructor sets no holder callback and builds no paints or cells.
			super(context, set);
		}

		/**
		 * Getter
		 */
		public ArrayList<MobileDoctor_Utils_DragMyRect> getRect() {
			// Returns the live list rather than a copy; getNotcheckList reads each cell's rDraw
			// flag from it.
			return rects;
		}

		/**
		 * Set grid paints
		 */
		private void setPaints() {
			Paint paintF;
			Paint paintF2;
			Paint paintS;
			Rect r;
			MobileDoctor_Utils_DragMyRect rect;
			// Cell sizes come from the real screen size. On a 1080x2400 screen each side cell is
			// 2400/15 = 160 px tall and each top or bottom cell is 1080/11 ≈ 98 px wide.
			float HEIGHT_BASIS_HEIGHT = (float) mDisplayMetrics.heightPixels / HEIGHT_BASIS_SIZE;
			float HEIGHT_BASIS_WIDTH = (float) mDisplayMetrics.widthPixels / WIDTH_BASIS_SIZE;
			float HEIGHT_BASIS_HEIGHT_CROSS = (float) mDisplayMetrics.heightPixels/ HEIGHT_BASIS_CROSS_SIZE;
			float HEIGHT_BASIS_WIDTH_CROSS = (float) mDisplayMetrics.widthPixels/ WIDTH_BASIS_CROSS_SIZE;

			// Step between diagonal cells: (1080 - 98.2)/43 ≈ 22.8 px horizontally and (2400 -
			// 126.3)/43 ≈ 52.9 px vertically on a 1080x2400 screen. The divisor 43 is each cross
			// count plus 3.
			float HEIGHT_BASIS_WIDTH_ADD = (mDisplayMetrics.widthPixels-(HEIGHT_BASIS_WIDTH_CROSS*1))/(HEIGHT_BASIS_CROSS+3);
			float HEIGHT_BASIS_HEIGHT_ADD = (mDisplayMetrics.heightPixels-(HEIGHT_BASIS_HEIGHT_CROSS*1))/(WIDTH_BASIS_CROSS+3);

			rectGroup = 0;

			//The number of paints
			for (int i = 0; i < TOTAL_SIZE; i++) {
				paintF = new Paint();
				paintF.setColor(Color.WHITE);
				paintF.setStyle(Paint.Style.FILL);

				paintF2 = new Paint();
				paintF2.setColor(Color.GREEN);
				paintF2.setStyle(Paint.Style.FILL);

				paintS = new Paint();
				paintS.setStyle(Paint.Style.STROKE);
				paintS.setStrokeWidth(3);
				paintS.setColor(Color.BLACK);

				paintFs.add(paintF);
				paintFs2.add(paintF2);
				paintSs.add(paintS);
			}

			//for real grid display
			for (int i = 0; i < HEIGHT_BASIS_SIZE; i++) {
				// Rows start at -1, so on 1080x2400 cell L0 spans (0,-1)-(98,159) and L1 spans
				// (0,159)-(98,319).
				int top = (int) (i * HEIGHT_BASIS_HEIGHT) - 1;
				r = new Rect(0, top,
						(int) HEIGHT_BASIS_WIDTH,
						(int) (top + HEIGHT_BASIS_HEIGHT));

				String glayout = "L"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}
			for (int i = 0; i < HEIGHT_BASIS_SIZE; i++) {
				int top = (int) (i * HEIGHT_BASIS_HEIGHT) - 1;
				// The right column is placed against the right edge, ending at widthPixels - 1, so
				// its cells stay inside the screen.
				r = new Rect((int) (mDisplayMetrics.widthPixels- HEIGHT_BASIS_WIDTH - 1),
						top,
						mDisplayMetrics.widthPixels - 1,
						(int) (top + HEIGHT_BASIS_HEIGHT));

				String glayout = "R"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}

			for (int i = 0; i < WIDTH_BASIS_SIZE; i++) {
				int left = (int) (i * HEIGHT_BASIS_WIDTH) - 1;
				r = new Rect(left,
						0,
						(int) (left + HEIGHT_BASIS_WIDTH),
						(int) HEIGHT_BASIS_HEIGHT);

				String glayout = "T"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}
			for (int i = 0; i < WIDTH_BASIS_SIZE; i++) {
				int left = (int) (i * HEIGHT_BASIS_WIDTH) - 1;
				r = new Rect(left,
						(int) (mDisplayMetrics.heightPixels - HEIGHT_BASIS_HEIGHT - 1),
						(int) (left + HEIGHT_BASIS_WIDTH),
						mDisplayMetrics.heightPixels  - 1);

				String glayout = "B"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}

			for (int i = 0; i < HEIGHT_BASIS_CROSS; i++) {
				// The first diagonal runs from the top left toward the bottom right. On 1080x2400,
				// DD0 is (45,126)-(143,189), and each later cell moves about 22.8 px right and
				// 52.9 px down, so DD39 starts near (936,2188).
				int left = (int) ((i+2) * HEIGHT_BASIS_WIDTH_ADD);
				int top = (int) ((HEIGHT_BASIS_HEIGHT_CROSS + ((i*HEIGHT_BASIS_HEIGHT_ADD))));
				r = new Rect(left,
						top,
						(int) (left + HEIGHT_BASIS_WIDTH_CROSS),
						(int) (top + HEIGHT_BASIS_HEIGHT_CROSS/2));

				String glayout = "DD"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}

			for(int i = 0; i<HEIGHT_BASIS_CROSS;i++){
				int left = (int)((i+2)*HEIGHT_BASIS_WIDTH_ADD);
				// The second diagonal mirrors the first from the bottom up. On 1080x2400, DI0 has
				// top 2400 - (126.3 + 1.6*52.9) ≈ 2189 and left 45, and each later cell moves
				// right and up by the same steps.
				int top = (int)(mDisplayMetrics.heightPixels-(HEIGHT_BASIS_HEIGHT_CROSS + ((i+1.6)*HEIGHT_BASIS_HEIGHT_ADD)));
				r = new Rect(left,
						top,
						(int)(left+HEIGHT_BASIS_WIDTH_CROSS),
						(int)(top+HEIGHT_BASIS_HEIGHT_CROSS/2));

				String glayout = "DI"+i;
				rect = new MobileDoctor_Utils_DragMyRect(r, rectGroup, false,glayout);
				rects.add(rect);
			}

		}

		/**
		 * Runnable
		 */
		@Override
		public void run() {

			// Comparing with drawThread makes an older thread exit once a newer one has replaced
			// it. sec grows by 50 per loop pass, not by measured time.
			while (!shouldStop && Thread.currentThread() == drawThread) {
				sec += 50;
				draw();
			}
		}

		/**
		 * Events on touch grid view surface
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			posX = (int) event.getX();
			posY = (int) event.getY();

			MobileDoctor_Utils_DragMyPoint point;

			switch (action) {

				//////when touch down
				case MotionEvent.ACTION_DOWN:
					// A touch after the loop has stopped, for example after the lift check below,
					// starts a fresh draw thread.
					if (shouldStop) {
						shouldStop = false;
						drawThread = new Thread(this);
						drawThread.start();
					}
					color = Color.BLUE;
					// A down point has bDraw false, so draw adds no line ending at it. Strokes
					// therefore do not join across finger lifts.
					point = new MobileDoctor_Utils_DragMyPoint(posX, posY, false, color);
					synchronized (arPoints) {
						arPoints.add(point);
					}

					rectIterator = rects.iterator();
					while (rectIterator.hasNext()) {
						MobileDoctor_Utils_DragMyRect rect = rectIterator.next();
						// Marks every cell that contains the touch point. Cells can overlap, such
						// as a side column and the top row, so one point may mark more than one.
						if (rect.r.contains(posX, posY)) {
							rect.rDraw = true;
						}
					}
					break;

				//////when touch move
				case MotionEvent.ACTION_MOVE:
					point = new MobileDoctor_Utils_DragMyPoint(posX, posY, true, color);
					synchronized (arPoints) {
						arPoints.add(point);
					}

					rectIterator = rects.iterator();
					while (rectIterator.hasNext()) {
						MobileDoctor_Utils_DragMyRect rect = rectIterator.next();
						if (rect.r.contains(posX, posY)) {
							rect.rDraw = true;
						}
					}
					break;

				//////when touch up
				case MotionEvent.ACTION_UP:


					// With sec counting 50 per loop pass, a lift after more than 200 passes stops
					// the loop until the next touch down.
					if (sec > 10000) {
						shouldStop = true;
					}
					// mCheckUp is set by draw on the draw thread once every cell has been marked.
					// A pass is reported only on the lift after that.
					if (mCheckUp) {
						Toast.makeText(MobileDoctor_Manual_Touch_Drag_Grid.this, R.string.pass, Toast.LENGTH_SHORT).show();
						mTotalResult = "pass";
						String finalResult = "TouchDragGrid||" + mTotalResult;
						finish();
						shouldStop = true;

						if(!isSendResult) {
							sendDiagResult(finalResult);
							setGdResult(Defines.ResultType.PASS);
							Log.i(TAG, "[total count] pass");
							isSendResult = true;
						}
					}
					break;
			}

			return true;
		}

		/**
		 * When surface created
		 */
		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			// Allocates the offscreen bitmap at the view's current size and shares its canvas with
			// the overlay view.
			Bitmap bmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bmp);
			mBitmap = bmp;
			this.canvas = canvas;

			arrowView.setCanvas(this.canvas);

			// initial bitmap
			Rect r0 = new Rect(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
			// Paints the background with the extra last white paint, then each cell as a white
			// fill with a black outline.
			canvas.drawRect(r0, paintFs.get(paintFs.size() - 1));

			for (int i = 0; i < rects.size(); i++) {
				canvas.drawRect(rects.get(i).r, paintFs.get(i));
				canvas.drawRect(rects.get(i).r, paintSs.get(i));
			}
			// Starts the loop only if no live thread is running, so a surface that is recreated
			// does not add a second one.
			if (drawThread == null || !drawThread.isAlive()) {
				drawThread = new Thread(this);
				drawThread.start();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

		}

		public void resume() {
			// Restarts the loop only if pause or a finger lift stopped it.
			if (shouldStop) {
				shouldStop = false;
				drawThread = new Thread(this);
				drawThread.start();
			}
		}

		public void pause() {
			shouldStop = true;
			return;
		}

		/**
		 * Draw grid
		 */
		public void draw() {
			Canvas canvas = null;
			try {

				canvas = mHolder.lockCanvas(null);

				if(null != canvas) {

					// 이전 그림 초기화
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					// 이전 draw의 bitmap 유지
					super.draw(canvas);
					// The surface shows only a copy of mBitmap. Cells and lines drawn below go
					// onto the bitmap and therefore appear on the next frame.
					canvas.drawBitmap(mBitmap, 0, 0, null);

					///////////// draw check (onto the bitmap canvas)
					int check = 0;
					for (int i = 0; i < rects.size(); i++) {
						if (rects.get(i).rDraw) {
							// Touched cells are repainted green with an outline on every frame,
							// and the count of them decides completion.
							this.canvas.drawRect(rects.get(i).r, paintFs2.get(i));
							this.canvas.drawRect(rects.get(i).r, paintSs.get(i));
							check++;
						}
					}

					Paint pathPaint = new Paint();
					pathPaint.setAntiAlias(true);
					pathPaint.setDither(true);
					pathPaint.setStyle(Paint.Style.STROKE);
					pathPaint.setStrokeJoin(Paint.Join.ROUND);
					pathPaint.setStrokeCap(Paint.Cap.ROUND);
					pathPaint.setStrokeWidth(7);

					if (arPoints != null) {
						// Locked on the same list the touch handler appends to, so the UI thread
						// cannot add points while the list is being read.
						synchronized (arPoints) {

						for (int i = 0; i < arPoints.size(); i++) {
							point = arPoints.get(i);
							if (point != null) {
								try {
									if (point.bDraw) {
										// The loop assigns the field point, so this.point is the
										// current element. A move point is joined to the point
										// before it, and at index 0 the line has zero length.
										if (i == 0) {
											pathPaint.setColor(point.color);
											this.canvas.drawLine(arPoints.get(i).x, arPoints.get(i).y, this.point.x, this.point.y, pathPaint);
										} else {
											pathPaint.setColor(point.color);
											this.canvas.drawLine(arPoints.get(i - 1).x, arPoints.get(i - 1).y, this.point.x, this.point.y, pathPaint);
										}
									}
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
									Log.e(TAG, "ArrayIndexOutOfBoundsException");
								}
							}
						}
						}
					}

					// Completion needs every cell marked: 132 with the default counts.
					if (check == rects.size()) {
						mCheckUp = true;
						setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
					}
				}
			}
			finally {
				if (canvas != null) {
					try {
						mHolder.unlockCanvasAndPost(canvas);
					} catch (Exception | Error e) {
						// Posting the frame failed; restart the diagnosis.
						e.printStackTrace();
						Log.i(TAG, "Restart activity!!");
						// If posting the frame fails, the diagnosis is restarted through the base
						// class.
						retryDiag();
					}
				}
			}
		}
	}

	/**
	 * View for display arrow and text
	 */
	public class MobileDoctor_Check_GridDiagnosisView extends View {

		private static final int ARROW_LENGTH1 = 1;

		private static final int ARROW_LENGTH2 = -1;

		private float TERM_H_13 = -1;

		private float TERM_V_13 = -1;

		private int LENGTH_R1 = 450;
		private int LENGTH_R2 = 460;
		private int LENGTH_R3 = 460;
		private int LENGTH_R4 = 470;
		private int LENTTH_L = 10;
		private int LENTTH_L2 = 0;
		private int LENTTH_T1 = 52;
		private int LENTTH_T2 = 62;

		private int ARROW_LENGTH3 = 6;

		private int ARROW_LENGTH4 = -6;

		public Canvas mCanvas = null;

		public MobileDoctor_Check_GridDiagnosisView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MobileDoctor_Check_GridDiagnosisView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Sizes are derived from the screen with integer division. On 1080x2400, TERM_H_13 =
		 * 2400/13/2 = 92, LENTTH_L = 1080/9/2 = 60, LENGTH_R1 = 1080 - 120 - 10 = 950 and
		 * LENTTH_T1 = 184.
		 */
		public MobileDoctor_Check_GridDiagnosisView(Context context, DisplayMetrics dm) {
			super(context);

			TERM_H_13 = new Float(dm.heightPixels / 13 /2);
			TERM_V_13 = new Float(dm.heightPixels / 13 /2);
			LENTTH_L = dm.widthPixels / 9 / 2;
			LENGTH_R1 = dm.widthPixels - LENTTH_L * 2 - 10;
			LENGTH_R2 = dm.widthPixels - LENTTH_L * 2;
			LENGTH_R3 = dm.widthPixels - LENTTH_L * 2;
			LENGTH_R4 = dm.widthPixels - LENTTH_L;
			LENTTH_T1 = dm.heightPixels / 13;
			LENTTH_T2 = dm.heightPixels / 13 + 10;

		}

		public void setCanvas(Canvas canvas) {
			// Receives the offscreen canvas of the surface view in surfaceCreated.
			mCanvas = canvas;
		}

		@Override
		public void onDraw(Canvas canvas) {
		}
	}
}
