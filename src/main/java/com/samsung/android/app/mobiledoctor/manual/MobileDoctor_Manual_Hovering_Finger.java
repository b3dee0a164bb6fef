/*
 * Runs a manual finger-hover check: on create it either records a pass and finishes at once, or,
 * when the device or model is excluded, reports not-applicable and finishes. While resumed it
 * turns the touchscreen's hover mode on through a kernel command and listens for glove-mode
 * changes, and it undoes both on pause. An inner SurfaceView lays out a diagonal chain of target
 * rectangles and records hover enter, move and exit points in the static arPoints list. A
 * background thread keeps redrawing the trail and fills each rectangle the finger has hovered
 * over. Once all rectangles are filled, the next hover move or exit reports pass; buttons can also
 * report pass, fail or skip, and isSendResult keeps the diagnostic result from being sent twice.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.GloveReceiver;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyPoint;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyRect;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.TOOLTYPE;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

@DiagnosticsUnitAnno(DiagCode="BK0",DiagType=DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Hovering_Finger extends MobileDoctorBaseActivity {

	private static final String TAG = "MobileDoctor_Manual_Hovering_Finger";

    /**
     * Raw values compared against the event's meta state, source and tool type to tell pen input
     * from finger input in onHoverEvent.
     */
    private static final int AMETA_PEN_ON = 512;
    private static final int ICECREAM_AMETA_PEN_ON = 24578;
    private static final int LOLLIPOP_AMETA_PEN_ON = 20482;
    private static final int TOOL_TYPE_STYLUS = 2;

    FrameLayout frame;
    Iterator<MobileDoctor_Utils_DragMyRect> itr;

    private AlertDialog mDialog;
    
    private MobileDoctor_Check_FingerHoverDiagnosisDragViewSurface myView = null;
    
    private int sec;
    
	private boolean shouldStop = false;
	private Thread th;

	private boolean mCheckUp = false;
	private DisplayMetrics mDisplayMetrics;
	
	private int HEIGHT_BASIS_SIZE= 20;
	private int WIDTH_BASIS_SIZE= 11;
	
	private int HEIGHT_BASIS_CROSS_SIZE= 19;
	private int WIDTH_BASIS_CROSS_SIZE= 11;
	
	/**
	 * With these sizes, TOTAL_SIZE is 20*2 + 11*2 + 45*2 + 1 = 153 paint entries, which is more
	 * than the 39 target rectangles built in setPaints.
	 */
	private int HEIGHT_BASIS_CROSS=43+2;
	private int WIDTH_BASIS_CROSS=40;

	private int TOTAL_SIZE=HEIGHT_BASIS_SIZE*2+WIDTH_BASIS_SIZE*2+HEIGHT_BASIS_CROSS*2+1;

	private boolean mIsWacom = true;
	
    /**
     * Static, so the recorded trail is shared across instances; it is also saved with the instance
     * state under "points".
     */
    public static ArrayList<MobileDoctor_Utils_DragMyPoint> arPoints;
    boolean isMenu=false;
    
	private String mTotalResult;

    private boolean isHovering;
    
	private static final int HIDE_MENU_BAR = 0;
    private boolean isSendResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate())
			return;

		boolean mHoveringFinger = DeviceInfoManager.mHoveringFinger;
		isSendResult = false;

		// The full-screen hover test is only used when the test is not excluded and the device
		// reports finger hover; even then the result is set to PASS and the activity finishes
		// right away. All other devices get the not-applicable branch.
		if (!isExceptedTest(getDiagCode()) && mHoveringFinger && !Build.MODEL.contains("G928") && !Build.MODEL.contains("W2019") && !DeviceInfoManager.mTablet && !Build.MODEL.contains("G889")) {
			setContentView(R.layout.display_spendiagnosismain);

            setGdResult(Defines.ResultType.PASS);
			finish();
		}else{
			Log.i(TAG, "Not Support Finger Hover feature - N/A");
			Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
			mTotalResult = "na";
			String diagResult = "HoveringFinger||" + mTotalResult;
			finish();
			// The result is sent only if nothing was sent before, so a later button press or hover
			// pass cannot report a second time.
			if (!isSendResult) {
			    sendDiagResult(diagResult);
				setGdResult(Defines.ResultType.NA);
			    Log.i(TAG, "[total count] na");
			    isSendResult = true;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("points", arPoints);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handleOnResume())
			return;

		if (myView != null)
			myView.resume();

		// Hover mode is switched on for every resume and off in onPause, so it stays on only while
		// this screen is in front.
		hoveringOnOFF("1");
		GloveReceiver.registerBroadcastReceiver(this);
	}

	@Override
	protected void onPause() {
		if (myView != null)
			myView.pause();

		super.onPause();

		hoveringOnOFF("0");
		GloveReceiver.unregisterBroadcastReceiver(this);
	}

	@Override
	protected void onDestroy() {
		if (mDialog!=null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Builds the command "hover_enable,<onoff>", for example "hover_enable,1", and writes it to
	 * the kernel node identified by TSP_COMMAND_CMD.
	 */
	private void hoveringOnOFF(String onoff) {
		StringBuilder commandMist = new StringBuilder();
    	commandMist.append("hover_enable").append(",").append(onoff);
		String onOffHovering  = commandMist.toString();
		Log.i(TAG, "onOffHovering mainCmd=" + onOffHovering);

		Support.instance().WriteKernelById("TSP_COMMAND_CMD", onOffHovering);
	}
	
    /**
     * Wraps the result with the fixed group "BK" and item "Finger" and hands it to the base
     * activity's setResult together with this test's diag code.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt TMSResultTxt = new GdResultTxt("BK", "Finger", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(getApplicationContext(), Utils.getResultString(result), getDiagCode(), "", TMSResultTxt));
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle arg, int i) {
        setGdResult(result);
    }

    @Override
    public void handleGdException(GDBundle arg) {
        setGdResult(Defines.ResultType.NA);
    }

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
			// Ids not handled here go to the base class, and the early return skips the finish and
			// result sending below.
			super.mOnClick(v);
			return;
		}
		
		String diagResult = "HoveringFinger||" + mTotalResult;
		Log.i(TAG, "test pass and go to next TC");
		// The activity is finished before the result is sent; the isSendResult guard makes the
		// send happen at most once.
		finish();
		if (!isSendResult) {
		    sendDiagResult(diagResult);
		    isSendResult = true;
		}
	}

	/**
	 * Draws the hover targets and trail. The UI thread feeds drawByEvent from hover events, and a
	 * worker thread started in surfaceCreated or on hover enter keeps calling draw. They share
	 * rects, arPoints, shouldStop and mCheckUp.
	 */
	public class MobileDoctor_Check_FingerHoverDiagnosisDragViewSurface extends SurfaceView implements
			GloveReceiver.IGloverEventHandler, SurfaceHolder.Callback, Runnable {

		private int posX;
		private int posY;
		private int color;
		/**
		 * Three parallel paint lists indexed like rects: white fill for untouched, green fill for
		 * touched, and a black 3-pixel outline.
		 */
		private ArrayList<Paint> paintFs=new ArrayList<Paint>();
		private ArrayList<Paint> paintFs2=new ArrayList<Paint>();
		private ArrayList<Paint> paintSs=new ArrayList<Paint>();
		private ArrayList<MobileDoctor_Utils_DragMyRect> rects = new ArrayList<MobileDoctor_Utils_DragMyRect>();
		SurfaceHolder mHolder;
		Bitmap mBitmap;
		Canvas canvas;
		private LinearLayout layout;
		private int rectType=0;
		private Context mContext;
		private MobileDoctor_Utils_DragMyPoint point;
		Handler mHandler;
		Message msg;
		
		public MobileDoctor_Check_FingerHoverDiagnosisDragViewSurface(Context context) {
			super(context);
			
			mContext = context;


			mHolder = getHolder();
			mHolder.addCallback(this);
			setPaints();
		}

		public MobileDoctor_Check_FingerHoverDiagnosisDragViewSurface(Context context,
				AttributeSet attrs) {
			super(context, attrs);
		}
		
		/**
		 * Example on a 1080x1920 display: the cell is 98.2 wide and 50.5 tall (half of 1920/19).
		 * The step is 1080/48 = 22.5 across and (1920 - 101.05)/43 ≈ 42.3 down. So i = 3 gives a
		 * rectangle at about (67,126)-(165,176), and i runs 3 to 41 for 39 rectangles.
		 */
		private void setPaints(){
			float HeightBasisCross =(float)mDisplayMetrics.heightPixels/HEIGHT_BASIS_CROSS_SIZE;
			float WidthBasisCross = (float)mDisplayMetrics.widthPixels/WIDTH_BASIS_CROSS_SIZE;
			
			float WidthNumCross=(float)mDisplayMetrics.widthPixels/(HEIGHT_BASIS_CROSS+3);
			float HeightNumCross=(mDisplayMetrics.heightPixels-1*HeightBasisCross)/(WIDTH_BASIS_CROSS+3);
			
			rectType=0;
			for(int i=0; i<TOTAL_SIZE; i++){
				Paint paintF = new Paint();
				paintF.setColor(Color.WHITE);
				paintF.setStyle(Paint.Style.FILL);
				
				Paint paintF2 = new Paint();
				paintF2.setColor(Color.GREEN);
				paintF2.setStyle(Paint.Style.FILL);
				
				Paint paintS = new Paint();
				paintS.setStyle(Paint.Style.STROKE);
				paintS.setStrokeWidth(3);
				paintS.setColor(Color.BLACK);
				paintFs.add(paintF);
				paintFs2.add(paintF2);
				paintSs.add(paintS);
			}

			// target rects laid out along the diagonal
			for(int i=3; i<HEIGHT_BASIS_CROSS-3; i++){
				int x=(int)(i*(WidthNumCross));
				int y=(int)(i*(HeightNumCross));
				Rect r=new Rect(x, y, (int)(x+WidthBasisCross), (int)(y+(HeightBasisCross/2)));
				MobileDoctor_Utils_DragMyRect mPoint=
						new MobileDoctor_Utils_DragMyRect(r, rectType, false);
				rects.add(mPoint);
			}
		}

		@Override
		public void run(){
			// sec grows by 50 on every frame, not by elapsed time, and the loop ends only when
			// pause or a late hover exit sets shouldStop.
			while (!shouldStop) {
				sec+=50;
				draw();
			}
		}

		@Override
		public void onGloveEnableChanged(boolean enable) {
			Log.i(TAG, "onGloveEnableChanged flag : " + enable);

			if (enable) {
				TOOLTYPE.setToolType(TOOLTYPE.TOOLTYPE_GLOVE_TOUCH);
			} else {
				TOOLTYPE.setToolType(TOOLTYPE.TOOLTYPE_FINGER_TOUCH);
			}
		}

		@Override
		public boolean onHoverEvent(MotionEvent event) {
			Log.i(TAG, "onHoverEvent : " + event.getAction());

			// With glove mode enabled, only events that match one of the pen markers are drawn.
			// Otherwise every event is drawn except one that carries both the pen meta state and
			// the stylus tool type. Returning true consumes the event in all cases.
			if (isHovering && GloveReceiver.getEnable()) {
				if (event.getMetaState() == AMETA_PEN_ON
						|| event.getSource() == ICECREAM_AMETA_PEN_ON
						|| event.getToolType(0) == LOLLIPOP_AMETA_PEN_ON) {
					drawByEvent(event);
				}
			} else {
				if ((event.getMetaState() == AMETA_PEN_ON && event.getToolType(0) == TOOL_TYPE_STYLUS)) {
					return true;
				}

				drawByEvent(event);
			}
			return true;
		}

		private void drawByEvent(MotionEvent event) {
			float x;
			float y;
			int action=event.getAction();
			
			x = event.getX(); posX=(int)x;
			y = event.getY(); posY=(int)y;

			switch (action) {
				case MotionEvent.ACTION_HOVER_ENTER:
					// A stopped redraw thread is restarted here, so drawing resumes when the
					// finger hovers again after a pause or timeout.
					if(shouldStop){
						shouldStop=false;
						th = new Thread(this);
						th.start();
					}	
					
					// Enter points have bDraw false, so draw never joins them to the previous
					// point and each hover starts a new stroke.
					MobileDoctor_Utils_DragMyPoint point = new MobileDoctor_Utils_DragMyPoint(posX, posY, false, color);
					arPoints.add(point);
					
					itr=rects.iterator();
					while (itr.hasNext()) {
						MobileDoctor_Utils_DragMyRect rect = itr.next();
						if (rect.r.contains(posX, posY)) {
							rect.rDraw = true;
						}
					}
					
					break;
				case MotionEvent.ACTION_HOVER_MOVE:
					
					// Move points are drawn in blue and marked bDraw true, so each is joined by a
					// line to the point recorded before it.
					color=Color.BLUE;
	
					MobileDoctor_Utils_DragMyPoint pointB = new MobileDoctor_Utils_DragMyPoint(posX, posY, true, color);
					arPoints.add(pointB);
					itr=rects.iterator();
					while (itr.hasNext()) {
						MobileDoctor_Utils_DragMyRect rectS = itr.next();
						if (rectS.r.contains(posX, posY)) {
							rectS.rDraw = true;
						}
					}
	
					
					// mCheckUp is set by the draw thread once all rectangles are filled, so the
					// pass is reported on the first hover move or exit after that frame.
					if (mCheckUp) {
						Toast.makeText(MobileDoctor_Manual_Hovering_Finger.this, R.string.pass, Toast.LENGTH_SHORT).show();

						mTotalResult = "pass";
						String diagResult = "HoveringFinger||" + mTotalResult;
						finish();
						if (!isSendResult) {
						    sendDiagResult(diagResult);

                            setGdResult(Defines.ResultType.PASS);

						    Log.i(TAG, "[total count] pass");
						    isSendResult = true;
						}
					}
					break;
				case MotionEvent.ACTION_HOVER_EXIT:
					// stop the redraw thread once sec has passed 10000
					if(sec>10000){
						shouldStop=true;
					}
					
					if (mCheckUp) {
						Toast.makeText(MobileDoctor_Manual_Hovering_Finger.this, R.string.pass, Toast.LENGTH_SHORT).show();

						mTotalResult = "pass";
						String diagResult = "HoveringFinger||" + mTotalResult;
						finish();
						if (!isSendResult) {
							sendDiagResult(diagResult);

                            setGdResult(Defines.ResultType.PASS);

							Log.i(TAG, "[total count] pass");
							isSendResult = true;
						}
					}
					break;
			}
		}


	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Targets and strokes go onto this off-screen bitmap, which draw copies to the surface on
		// each frame.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		mBitmap=bitmap;
		this.canvas=canvas;

		Rect rect=new Rect(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		// The last paint in paintFs is a white fill used to clear the whole display area before
		// the targets are outlined.
		canvas.drawRect(rect, paintFs.get(paintFs.size()-1));
		for(int i=0; i<rects.size(); i++){
			canvas.drawRect(rects.get(i).r, paintFs.get(i));
			canvas.drawRect(rects.get(i).r, paintSs.get(i));
		}

		// Starts the redraw loop; it keeps running until shouldStop is set.
		th = new Thread(this);
		th.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

		public void resume() {
			// Only clears the stop flag; it does not start a thread, which happens in
			// surfaceCreated or on the next hover enter.
			if(shouldStop)
				shouldStop=false;
		}

		public void pause() {
			shouldStop=true;
		}
		
		/**
		 * Each frame clears the surface, copies the off-screen bitmap, and then paints touched
		 * rectangles and trail lines into that bitmap, so new marks first appear on the following
		 * frame.
		 */
		public void draw() {
			Canvas c = null;
			try {
				c = mHolder.lockCanvas(null);
				// lockCanvas returns null when the surface is not ready, and that frame is
				// skipped.
				if (c == null) {
					return;
				}
				
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				super.draw(c);
				c.drawBitmap(mBitmap, 0, 0, null);
				
				int count=0;
				for(int i=0; i<rects.size(); i++){
					if(rects.get(i).rDraw){
						canvas.drawRect(rects.get(i).r, paintFs2.get(i));
						canvas.drawRect(rects.get(i).r, paintSs.get(i));
						count++;
					}
				}
				
				Paint mPaint =new Paint();
			    mPaint.setAntiAlias(true);
			    mPaint.setDither(true);
			    mPaint.setStyle(Paint.Style.STROKE);
			    mPaint.setStrokeJoin(Paint.Join.ROUND);
			    mPaint.setStrokeCap(Paint.Cap.ROUND);
			    mPaint.setStrokeWidth(7);
				
				// The whole trail is redrawn every frame. For i = 0 the start and end points are
				// the same, so the line has zero length.
				for(int i=0; i<arPoints.size(); i++){
					point=arPoints.get(i);
	
					try{
						if(point.bDraw){
							if(i==0){
								mPaint.setColor(point.color);
								this.canvas.drawLine(arPoints.get(i).x, arPoints.get(i).y, point.x, point.y, mPaint);
							}else{
								mPaint.setColor(point.color);
								this.canvas.drawLine(arPoints.get(i-1).x, arPoints.get(i-1).y, point.x, point.y, mPaint);
							}
						}
					}catch(ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						Log.e(TAG, "ArrayIndexOutOfBoundsException");
					}
				}
	
			    // When every rectangle has been touched, this enables the check and shows the
			    // pass/fail/skip popup style. With an empty rects list, count 0 equals size 0 and
			    // this happens on the first frame.
			    if(count==rects.size()){
			    	mCheckUp=true;
			    	setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
			    }
			} finally {
				// The canvas is posted back in the finally block, so an exception while painting
				// does not leave the surface locked.
				if (c != null) {
					mHolder.unlockCanvasAndPost(c);
				}
			}
		} //draw end
	} //MobileDoctor_Check_FingerHoverDiagnosisDragViewSurface class end 
}
