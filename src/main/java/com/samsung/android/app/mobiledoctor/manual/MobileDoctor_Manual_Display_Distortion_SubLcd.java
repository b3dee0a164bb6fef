/*
 * Manual distortion test for the sub display of foldable models. It shows a grid bitmap sized to
 * the display inside a nested ImageView subclass that supports one-finger drag and two-finger
 * pinch zoom through an image matrix. Touch points are drawn as markers. Every touch event passes
 * the matrix through matrixTurning, which clamps translation, limits scale and centers the image,
 * keeping the last accepted matrix in savedMatrix2. Lifting one finger of a pinch switches the
 * result popup to PASS_FAIL. A result button records the result, finishes, and sends a
 * "DisplayDistortionSubLcd||result" string.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

@DiagnosticsUnitAnno(DiagCode = "AF5", DiagOrder = 50000, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Display_Distortion_SubLcd extends MobileDoctorBaseActivity {

	boolean isMenu = false;
	/**
	 * The zoomable grid view, created and attached to the layout in onCreate.
	 */
	MobileDoctor_Check_DisplayDistortView displayDistortedView;
	
	private static final String TAG = "Distortion_SubLcd";
	private String mTotalResult;


	/**
	 * Returns true after recording NA when the device is not a foldable model, and false
	 * otherwise.
	 */
	public boolean onPreStart(Context context){
		if(!Common.isFolderableModels()){
			Log.i(TAG, "onPreStart - NA");
			setGdResult(Defines.ResultType.NA);
			Log.i(TAG, "[total count] na onPreStart");
			return true;		
		}
		return false;
	}

	/**
	 * Same foldable check as onPreStart, but static and without recording a result.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dm, GDBundle gdBundle){
		if(!Common.isFolderableModels()){
			return true;	
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) return;
		
		// Unsupported units record NS; finish() only requests closing, so the result call after it
		// still runs here.
		if (isExceptedTest(getDiagCode()) || !Common.isFolderableModels()) {
			Log.i(TAG, "Not Support DisplayDistortionSubLcd feature - N/S");
			finish();
			setGdResult(Defines.ResultType.NS);
		} else {


			setContentView(R.layout.display_distort);
			setTitleDescriptionText(getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION) + " - Sub LCD", getResources().getString(R.string.IDS_DISPLAY_SUB_DISTORTION_GUIDE));
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
			       

			// Window flag keeps the display on while the user inspects the grid.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.displayDistortedLayout);
			displayDistortedView = new MobileDoctor_Check_DisplayDistortView(this);
			displayDistortedView.isZoom = false;

			// w holds the height and h the width. createScaledBitmap below takes width h and
			// height w, so the grid ends up display-width by display-height.
			int w = Common.getDeviceHeight(this);
			int h = Common.getDeviceWidth(this);

			// From API 27 the view goes immersive and full-screen, and the size is replaced by the
			// real display metrics including the hidden bars. NoSuchFieldError is caught so that a
			// platform lacking the cutout-mode field at runtime only logs and keeps the earlier
			// sizes.
			if (Build.VERSION.SDK_INT >= 27) {
				try {
					getWindow().getDecorView();
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN);

					final DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getRealMetrics(dm);

					w = dm.heightPixels;
					h = dm.widthPixels;
					Log.i(TAG,"LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// SHORT_EDGES lets the window extend into the cutout area, so the grid can
					// reach the physical edges.
					lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					getWindow().setAttributes(lp);
				} catch (NoSuchFieldError e) {
					Log.i(TAG,"not support LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
				}
			}
			
			// The grid resource is stretched with filtering to exactly the computed size before
			// being handed to the view.
			final Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.grid),
					h, w, true);
			// setImageBitmap runs init at once and leaves isInit false, so onLayout runs init
			// again once the view has a real size.
			displayDistortedView.setImageBitmap(bitmap);
			layout.addView(displayDistortedView);	    
	
		}
	}

	@Override
	protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() { 
		return Defines.DiagUnitAllowedScreenType.SUB_ONLY;
	}

	@Override
	public void mOnClick(View v){
		switch (v.getId()) {
		case R.id.btn_pass:
			mTotalResult = "pass";
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");
			break;
	
		case R.id.btn_fail:
			mTotalResult = "fail";
			setGdResult(Defines.ResultType.FAIL);
			Log.i(TAG, "[total count] fail");
			break;
	
		case R.id.btn_skip:
			mTotalResult = "skip";
			setGdResult(Defines.ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
	
		default:
	        super.mOnClick(v);
			break;
		}
			

		String sResult = "DisplayDistortionSubLcd||"+mTotalResult;
		Log.i(TAG, "DisplayDistortionSubLcd Test Finish");
		finish();
		sendDiagResult(sResult);
	}
	
	/**
	 * Wraps the result in a GdResultTxt under "AF"/"DistortSub" with an empty detail string and
	 * passes it to setResult with this unit's diag code.
	 */
	private void setGdResult(Defines.ResultType result){
		GdResultTxt gdResultTxt = new GdResultTxt("AF", "DistortSub", Utils.getResultString(result));
		String detailedResult = "";
		setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), detailedResult, gdResultTxt));
	}

	@Override
	public void handleGdException(GDBundle bundle){
		setGdResult(Defines.ResultType.NA);
	}
	
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int errorTime){
		setGdResult(result);
	}

	/**
	 * ImageView that acts as its own touch listener and uses a MATRIX scale type, so the image is
	 * placed only by the matrix built in onTouch and matrixTurning.
	 */
	public class MobileDoctor_Check_DisplayDistortView extends ImageView implements View.OnTouchListener {

		private static final int  NONE = 0;
		private static final int  DRAG = 1;
		private static final int  ZOOM = 2;
		/**
		 * Gesture state: DRAG after a first finger goes down, ZOOM after a second finger lands
		 * more than 10 px away, NONE after a second finger lifts.
		 */
		private int               mode = NONE;

		private static final int    WIDTH       =0;
		private static final int    HEIGHT      =1;

		private Paint               mBitmapPaint;

		/**
		 * matrix is the live transform. savedMatrix is its snapshot at the start of a drag or
		 * pinch, and each move is applied to that snapshot rather than accumulated.
		 */
		private Matrix              matrix      =new Matrix();
		private Matrix              savedMatrix =new Matrix();

		/**
		 * Last matrix accepted by matrixTurning; it is restored when scale passes 10 and starts as
		 * identity.
		 */
		private Matrix              savedMatrix2=new Matrix();

		private PointF              start       =new PointF();
		private PointF              mid         =new PointF();
		/**
		 * Finger distance when the pinch started; the zoom factor is the current distance divided
		 * by this.
		 */
		private float               oldDist     = 1f;
		private boolean             isInit      = false;

		/**
		 * bitmap is a blank display-sized ARGB_8888 overlay drawn last in onDraw. bitmap_01 and
		 * bitmap_02 are the touch markers, both decoded from the same drawable.
		 */
		private Bitmap              bitmap;
		private Bitmap              bitmap_01;
		private Bitmap              bitmap_02;
		ImageView image = null;

		/**
		 * Marker centers; -200 places the markers outside the visible area until a touch moves
		 * them.
		 */
		float mX1=-200, mX2=-200;
		float mY1=-200, mY2=-200;

		private boolean  bMultiTouch = false;
		
		public boolean isZoom = false;

		
		public MobileDoctor_Check_DisplayDistortView(Context context, AttributeSet set, int defStyle) {
			super(context, set, defStyle);
			setOnTouchListener(this);

			setScaleType(ScaleType.MATRIX);
		}

		public MobileDoctor_Check_DisplayDistortView(Context context, AttributeSet attr) {
			this(context, attr, 0);
		}

		/**
		 * This constructor is the one used in onCreate, and the only one that allocates the
		 * overlay, marker bitmaps and paint used by onDraw.
		 */
		public MobileDoctor_Check_DisplayDistortView(Context context) {
			this(context, null);
			setOnTouchListener(this);

			setScaleType(ScaleType.MATRIX);
			bitmap = Bitmap.createBitmap(Common.getDeviceWidth(context), Common.getDeviceHeight(context),
					Bitmap.Config.ARGB_8888);	

			bitmap_01 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);
			bitmap_02 = BitmapFactory.decodeResource(getResources(), R.drawable.multi_touch_02_p);

			mBitmapPaint = new Paint(Paint.DITHER_FLAG);			
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The first layout runs init with the real view size, which the centering math needs.
			if (!isInit) {
				init();
				isInit=true;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// After the image, the first marker is drawn centered on the first touch, and the
			// second only during multi-touch. Halving the size centers it: a 100 px marker at
			// x=300 is drawn from x=250.
			super.onDraw(canvas);
			canvas.drawColor(0x00000000);
			if(bMultiTouch){
				canvas.drawBitmap(bitmap_01, mX1 - bitmap_01.getWidth() / 2, mY1 - bitmap_01.getHeight() / 2, mBitmapPaint);
				canvas.drawBitmap(bitmap_02, mX2 - bitmap_02.getWidth() / 2, mY2 - bitmap_02.getHeight() / 2, mBitmapPaint);
			}else{
				canvas.drawBitmap(bitmap_01, mX1 - bitmap_01.getWidth() / 2, mY1 - bitmap_01.getHeight() / 2, mBitmapPaint);
			}

			// The display-sized overlay is drawn last at the origin, on top of the image and
			// markers.
			canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
		}

		@Override
		public void setImageBitmap(Bitmap bm) {
			// Each new image clears isInit and is refitted at once, so a later layout refits it
			// again at the final size.
			super.setImageBitmap(bm);
			isInit=false;
			init();
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
			isInit=false;
			init();
		}

		@Override
		public void setImageResource(int resId) {
			super.setImageResource(resId);
			isInit=false;
			init();
		}

		protected void init() {
			// Clamps the current matrix first, then fits and centers the image over the result.
			matrixTurning(matrix, this);
			setImageMatrix(matrix);
			setImagePit();
		}

		/**
		 * Fits the image into the view and centers it.
		 */
		public void setImagePit() {
			// Translation is reset to 0 and scale is only changed for an image larger than the
			// view in some dimension. For example, a 1080x2400 image in a 600x1200 view gets scale
			// 1200/2400 = 0.5, giving 540x1200, which is centered with x offset 300 − 270 = 30.
			float[] values = new float[9];
			matrix.getValues(values);        
			int img_center_x = 0;
			int img_center_y = 0;
			int view_width = getWidth();
			int view_height = getHeight();
			Drawable d = getDrawable();
			if(d == null)
			{
				return;
			}
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();
			int scale_width = (int)(width*values[0]);
			int scale_height = (int)(height*values[4]);

			//picture values 2,5 for moving
			values[2] = 0; 
			values[5] = 0; 
			boolean flag = false; 
			// A taller-than-wide image is first fitted by height, otherwise by width. The two
			// checks below then refit by the other side if it still overflows, so both dimensions
			// end up inside the view.
			if(width > view_width || height > view_height)      
			{                 
				if (width < height) 
				{
					flag = true;        
				}                
				if(flag == false)
				{
					values[0] = values[4] = (float)view_width/(float)width;                
				}          
				if(flag == true)
				{
					values[0] = values[4] = (float)view_height/(float)height;                
				}                 
				if((int)(values[0]*width) > view_width)                       
				{               
					values[0] = values[4] = (float)view_width/(float)width;                
				}         
				if((int)(values[4]*height) > view_height)        
				{          
					values[0] = values[4] = (float)view_height/(float)height; 
				}
			}     
			scale_width = (int)(width*values[0]);
			scale_height = (int)(height*values[4]);
			img_center_x=scale_width;
			img_center_y=scale_height;
   
            // Only a dimension smaller than the view is centered; a dimension that fills the view
            // keeps offset 0.
            if(img_center_x < view_width)
            {
            	values[2] = (view_width/2.0f )-(img_center_x/2.0f ) ;
            }
            if(img_center_y < view_height)        
            {        
                 values[5] = (view_height/2.0f )-(img_center_y/2.0f ) ;        
            }     
            
            matrix.setValues(values);        
            setImageMatrix(matrix);     
        }
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView) v;
			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{               
				// A first finger snapshots the matrix and start point and moves the first marker
				// there. The second marker goes to -100, off the visible area, and dragging
				// begins.
				case MotionEvent.ACTION_DOWN: 
				{     

					savedMatrix.set(matrix);
					start.set(event.getX(),event.getY());
					touchMove(event.getX(0), event.getY(0),-100,-100);
					invalidate();
					bMultiTouch = false;
					mode    =DRAG;
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
				{          
					// A pinch is only entered when the fingers are more than 10 px apart, which
					// keeps the distance ratio from exploding. Closer fingers leave the mode
					// unchanged but still show both markers.
					oldDist=spacing(event);                
					touchMove(event.getX(0), event.getY(0),event.getX(1),event.getY(1));
					invalidate();
					
					bMultiTouch = true;
					
					if(oldDist > 10f) 
					{ 
						savedMatrix.set(matrix); 
						midPoint(mid, event);                
						mode    =ZOOM;            
					}     
					break; 
				} 
				case MotionEvent.ACTION_MOVE:
				{              
					if(mode == DRAG)
					{
						// While dragging, the second marker stays where it last was.
						touchMove(event.getX(0), event.getY(0),mX2,mY2);
						invalidate();
						matrix.set(savedMatrix); 
						// The translation is the total offset since ACTION_DOWN applied to the
						// snapshot, so repeated moves do not compound.
						matrix.postTranslate(event.getX()-start.x, event.getY()-start.y);      
					}                
					else if(mode == ZOOM)
					{        
						touchMove(event.getX(0), event.getY(0),event.getX(1),event.getY(1));
						invalidate();
						
						float newDist=spacing(event);                    
						if(newDist > 10f)
						{
							matrix.set(savedMatrix);                        
							// Scale is relative to the snapshot and pivots on the pinch midpoint;
							// fingers moving from 200 px apart to 300 px give 1.5.
							float tScale = (newDist/oldDist);

							matrix.postScale(tScale, tScale,mid.x,mid.y);  
						}
					}            
					break;           
				}      
				case MotionEvent.ACTION_UP:
				{
					// Lifting the last finger sends both markers off the visible area.
					touchUp();
					invalidate();
					break;
				}            
				case MotionEvent.ACTION_POINTER_UP:
				{                
					// Lifting one finger of a pinch ends the gesture with mode NONE, so moves of
					// the remaining finger are ignored until a new ACTION_DOWN. It also enables
					// the PASS_FAIL popup.
					bMultiTouch = false;
					mode = NONE;              
					isZoom = true;
				
					setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
					break;
				}       
			}       
			// Keep the image within the view bounds
			matrixTurning(matrix, view);     
			view.setImageMatrix(matrix);      
			return true;      
		} 
		/**      
		 * Distance between the first two pointers.
		 */     
		private float spacing(MotionEvent event)
		{     
			// Requires at least two pointers; fingers 3 px and 4 px apart on each axis give 5.
			float x = event.getX(0) - event.getX(1);        
			float y = event.getY(0) - event.getY(1);        
			return (float)Math.sqrt(x*x+y*y);
		}

		/**      
		 * Midpoint between the first two pointers.
		 */    
		private void midPoint(PointF point, MotionEvent event)
		{         
			// Averages the first two pointers to get the pivot for postScale.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);        
			point.set(x / 2, y / 2);   
		}   


		/**      
		 * Limits translation and scale of the matrix to the view and centers the image.
		 */    
		private void matrixTurning(Matrix matrix, ImageView view)
		{       
			float[] values=new float[9];    
			matrix.getValues(values);  

			float[] values2=new float[9];  
			savedMatrix2.getValues(values2);

			int component_center_x = 0;        
			int component_center_y = 0;    
			int view_width = view.getWidth();   
			int view_height = view.getHeight();  

			Drawable d=view.getDrawable();  

			if(d==null)
			{
				return;
			}
			int src_width=d.getIntrinsicWidth();          int src_height=d.getIntrinsicHeight();
			int src_to_width=(int)(src_width*values[0]);          int src_to_height=(int)(src_height*values[4]);

			// For an image 1080 px wide in a 540 px view, offset x is held between −540 and 0. For
			// an image narrower than the view, both bounds push x to 0, and the centering below
			// then moves it.
			if(values[2] < view_width-src_to_width)
			{
				values[2]=view_width-src_to_width;
			} 
			if(values[5] < view_height-src_to_height)
			{
				values[5]=view_height-src_to_height;
			}
			if(values[2] > 0)
			{
				values[2]=0;
			}
			if(values[5] > 0)
			{
				values[5]=0;
			}  

			// Revert to the last accepted matrix when zoomed in too far
			if(values[0] > 10 || values[4] > 10)
			{
				values[0]=values2[0];
				values[4]=values2[4];
				values[2]=values2[2];
				values[5]=values2[5];
			}

			// An image that fits the view at natural size is allowed to zoom in but not out below
			// 1.0.
			if(src_width <= view_width && src_height <= view_height)
			{
				// Do not shrink an image that fits below its original size
				if(values[0] < 1.0f)
				{
					values[0] = 1.0f;
				}
				if(values[4] < 1.0f)
				{
					values[4] = 1.0f;
				}
			}
			else if(src_to_width < view_width && src_to_height < view_height)
			{                
				boolean flag = false;           
				if (src_width < src_height) 
				{
					flag = true;      
				} 
				if(flag == false)
				{
					values[0] = values[4] = (float)view_width/(float)src_width;                
				} 
				if(flag == true)
				{
					values[0] = values[4] = (float)view_height/(float)src_height;                 
				}                
				if((int)(values[0]*src_width) > view_width)                       
				{
					values[0] = values[4] = (float)view_width/(float)src_width;                
				}         
            if((int)(values[4]*src_height) > view_height)        
            {                  
				values[0] = values[4] = (float)view_height/(float)src_height; 
				}
			}
            component_center_x = (int)(src_width*values[0]);        
            component_center_y = (int)(src_height*values[4]);  

            if(component_center_x < view_width)
            {
            	values[2] = (view_width/2.0f )-(component_center_x/2.0f ) ;
            }
            if(component_center_y < view_height)        
            {          
                 values[5] = (view_height/2.0f )-(component_center_y/2.0f ) ;        
            }       
            matrix.setValues(values);
            // Stored as the fallback for the next call whose scale goes past 10.
            savedMatrix2.set(matrix);
        }  

		/**
		 * Only stores the marker centers; callers invalidate so onDraw repaints them.
		 */
		private void touchMove(float x1, float y1,float x2, float y2)
		{
			mX1=x1;
			mY1=y1;
			mX2=x2;
			mY2=y2;
		}  

		/**      
		 * Moves the touch markers off screen.
		 */     
		private void touchUp()
		{
			mX1=-200;
			mY1=-200;
			mX2=-200;
			mY2=-200;
		} 
	}
}
