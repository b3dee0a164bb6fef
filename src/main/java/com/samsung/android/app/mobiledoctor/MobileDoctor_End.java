/*
 * Shows the end-of-diagnosis summary: counts of passed, failed and not-applicable tests, the date,
 * the model, a serial number, and a progress bar that fills to the pass rate. onCreate sums the
 * static counters of the manual and auto managers and works out the target percentage. onResume
 * then starts a thread that moves the bar towards that target. QRUtil and createBarcode turn ZXing
 * bit matrices into black and white bitmaps, and pressing Back shows a toast instead of leaving.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.samsung.android.app.mobiledoctor.auto.MobileDoctor_AutoManager;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_ManualManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MobileDoctor_End extends Activity {
	private static final String TAG = "MobileDoctor_End";

	/**
	 * Static reference set in onCreate, so other code can reach the last created instance of this
	 * screen.
	 */
	public static Activity thisActivity;

	private Handler mMenuHandler;
	private Handler mHandler;
	private ProgressBar progBar;
	private TextView tvDate;
	private TextView tvModel;
	private TextView tvSerial;
	private TextView result_total_cnt;
	private TextView result_pass_cnt;
	private TextView result_fail_cnt;
	private TextView result_na_cnt;
	private PopupWindow mPopupWindow;
	private String mTotalResult;
	View popupView;
	private ImageView img;
	boolean isMenu = false;

	/**
	 * mResultProgress is the value currently drawn on the bar, and mResultPercentage is the target
	 * it climbs to.
	 */
	private int mResultProgress = 0;
	private int mResultPercentage = 0;
	private int mTotalCnt = 0;
	private int mPassCnt = 0;
	private int mFailCnt = 0;
	private int mNaCnt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		thisActivity = this;
		setContentView(R.layout.activity_end_diagnostic);

		progBar = (ProgressBar) findViewById(R.id.result_progress);
		tvDate = (TextView) findViewById(R.id.TextView01);
		tvModel = (TextView) findViewById(R.id.TextView02);
		tvSerial = (TextView) findViewById(R.id.TextView03);
		result_total_cnt = (TextView) findViewById(R.id.TextView08);
		result_pass_cnt = (TextView) findViewById(R.id.TextView10);
		result_fail_cnt = (TextView) findViewById(R.id.TextView09);
		result_na_cnt = (TextView) findViewById(R.id.TextView12);

		Log.d(TAG, "MobileDoctor_ManualManager.mTotalPassCount = " + MobileDoctor_ManualManager.mTotalPassCount);
		Log.d(TAG, "MobileDoctor_ManualManager.mTotalFailCount = " + MobileDoctor_ManualManager.mTotalFailCount);
		Log.d(TAG, "MobileDoctor_ManualManager.mTotalNaCount = " + MobileDoctor_ManualManager.mTotalNaCount);
		Log.d(TAG, "MobileDoctor_AutoManager.mTotalPassCount = " + MobileDoctor_AutoManager.mTotalPassCount);
		Log.d(TAG, "MobileDoctor_AutoManager.mTotalFailCount = " + MobileDoctor_AutoManager.mTotalFailCount);
		Log.d(TAG, "MobileDoctor_AutoManager.mTotalNaCount = " + MobileDoctor_AutoManager.mTotalNaCount);
		// Each total adds the manual and auto counters, so both managers must have finished
		// counting before this screen is created.
		mPassCnt = MobileDoctor_ManualManager.mTotalPassCount + MobileDoctor_AutoManager.mTotalPassCount ;
		mFailCnt = MobileDoctor_ManualManager.mTotalFailCount + MobileDoctor_AutoManager.mTotalFailCount ;
		mNaCnt   = MobileDoctor_ManualManager.mTotalNaCount + MobileDoctor_AutoManager.mTotalNaCount;
		mTotalCnt = mPassCnt + mFailCnt + mNaCnt;

		String SerialNum = MobileDoctor_AutoManager.serialNum;

		Log.d(TAG, "mTotalCnt: " + mTotalCnt);
		Log.d(TAG, "mPassCnt: " + mPassCnt);
		Log.d(TAG, "mFailCnt: " + mFailCnt);
		Log.d(TAG, "mNaCnt: " + mNaCnt);

		result_total_cnt.setText(""+mTotalCnt);
		result_pass_cnt.setText(""+mPassCnt);
		result_fail_cnt.setText(""+mFailCnt);
		result_na_cnt.setText(""+mNaCnt);

		mResultProgress = 0;
		// Rounds the fail share to the nearest percent and subtracts it from 100. For example, 7
		// pass, 2 fail and 1 NA give 20.5, which becomes 20, so the target is 80. With no tests at
		// all, 0/0 is NaN, which casts to 0, so the target is 100.
		mResultPercentage = (int) (0.5f + 100.0f*mFailCnt/mTotalCnt);
		mResultPercentage = 100-mResultPercentage;
		Log.d(TAG, "mResultPercentage: " + mResultPercentage);

		// The date uses the default locale and time zone at the moment of creation.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Log.d(TAG, "GD_date: " + date +" Model_Name : " + android.os.Build.MODEL + " Serial : "+ SerialNum);
		tvDate.setText(date);
		tvModel.setText(android.os.Build.MODEL);
		tvSerial.setText(SerialNum);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, but mResultProgress is not reset, so only the first run animates
		// and later runs end at once.
		resultProgress();
		img = (ImageView) findViewById(R.id.end_logo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The bitmap size follows the matrix returned by encode, not the width and height passed in.
	 */
	public static class QRUtil {
		public static Bitmap generateQRCode(String data, int width, int height) {

			Bitmap bmp = null;
			try {

				QRCodeWriter writer = new QRCodeWriter();
			    
			    BitMatrix bitMatrix = writer.encode(data, com.google.zxing.BarcodeFormat.QR_CODE, width, height);
			    
			    int bitHeight = bitMatrix.getHeight();
			    int bitWidth = bitMatrix.getWidth();
			    
			    bmp = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
			    
			    for ( int x = 0; x < bitWidth; x++) {
			    	for ( int y = 0; y < bitHeight; y++) {
			    		bmp.setPixel( x , y , bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE );
			    	}
			    }
			    return bmp;

			} catch(Exception e) { 
				e.printStackTrace();
			}
			// Returns null when encoding or bitmap creation throws, so callers must check the
			// result.
			return bmp;
		}
	}
	
	public Bitmap createBarcode(String code) {
		Bitmap bitmap = null;
		MultiFormatWriter gen = new MultiFormatWriter();
		try {
			 // Always renders at a fixed 840 by 160 pixels as Code 128, and returns null if
			 // encoding throws.
			 BitMatrix bytemap = gen.encode(code, BarcodeFormat.CODE_128, 840, 160);
	            bitmap = Bitmap.createBitmap(840, 160, Bitmap.Config.ARGB_8888);
	            for (int i = 0; i < 840; i++) {
	                for (int j = 0; j < 160; j++) {
	                    bitmap.setPixel(i, j, bytemap.get(i, j) ? Color.BLACK : Color.WHITE);
	                }
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void resultProgress() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking on the activity stops two resume threads from stepping the bar at the
				// same time; the second one finds the target already reached.
				synchronized (MobileDoctor_End.this) {
					while (mResultProgress < mResultPercentage) {
						mResultProgress += 1;
						// The posted runnable reads the field when it runs on the main thread, so
						// it may draw a later step than the one just made.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								progBar.setProgress(mResultProgress);
							}
						});
						try {
							// Waits 40 ms per percent, so a target of 80 takes about 3.2 seconds
							// to fill.
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, getString(R.string.all_test_finish), Toast.LENGTH_SHORT).show();
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

}
