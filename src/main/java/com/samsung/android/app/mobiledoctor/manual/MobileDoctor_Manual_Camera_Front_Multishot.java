/*
 * Runs a manual front-camera multishot check and records its verdict. When the test is excluded or
 * the device reports no front camera, onCreate reports N/A; otherwise it sets up the grid, records
 * PASS and finishes. The shooting loop goes like this: showStartDialog reads a shot count,
 * startTest caps it at 100, testNext launches the capture activity once per shot, and
 * onActivityResult stores each returned path and calls testNext again. When the count is reached
 * or the user stops, LoadTask decodes the stored files into thumbnails for the grid, and a tapped
 * thumbnail opens the full-screen viewer. The pass, fail and skip buttons send the verdict, and
 * onDestroy deletes the captured files.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_FullScreenViewerActivity;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AJ2", Repair = false)
public class MobileDoctor_Manual_Camera_Front_Multishot extends MobileDoctorBaseActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = "Camera_Front_Multishot";
	/**
	 * Number of shots to take, which stays 3 until showStartDialog parses the user's entry.
	 */
	private int count = 3;
	/**
	 * Shots launched so far. testNext increments it before each capture, so a cancelled shot still
	 * counts toward count.
	 */
	private int current;
	/**
	 * Set from a confirmed start until the run ends or the user stops it. While it is set, a grid
	 * tap only shows a wait toast.
	 */
	private boolean isWorking = false;
	/**
	 * Paths returned by the capture activity, in capture order. It stays null until the first path
	 * arrives and is read by LoadTask, the viewer intent and onDestroy.
	 */
	private ArrayList<String> fileList;
	ProgressDialog progress;
	/**
	 * Static, so getSelectedCameraId can read it without an instance. Only showStartDialog assigns
	 * it.
	 */
	private static int mSelectedCameraId;
	private GridView gridView;
	/**
	 * Thumbnails decoded by LoadTask and backing SampleAdapter. The list is created on the first
	 * successful decode.
	 */
	private ArrayList<Bitmap> bitmapList;
	/**
	 * Appended to the message of the result dialog.
	 */
	String msg = "";
	boolean isMenu = false;
	private Handler mMenuHandler;
	private MobileDoctor_Manual_Camera_Front_Multishot instance;
	private EditText mEt;
	/**
	 * Verdict text ("na", "pass", "fail" or "skip") sent after the "CameraFrontMulti||" prefix.
	 */
	private String mTotalResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(handleOnCreate()){
			return;
		}

		// finish() only schedules teardown, so the result and diag report that follow it still
		// run.
		if(isExceptedTest(this.getDiagCode()) || !DeviceInfoManager.mCameraFront){
			Log.i(TAG, "Not Support Front Camera - N/A");
			Log.i(TAG, "Camera Front Test Finish");
			finish();
			mTotalResult = "na";
			setGdResult(ResultType.NA);
			sendDiagResult("CameraFrontMulti||"+mTotalResult);
			Log.i(TAG, "[total count] "+mTotalResult);
			return;
		}

		// The grid listener is attached before the PASS result is recorded and the activity
		// finishes.
		setContentView(R.layout.camera_autotest);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		setGdResult(ResultType.PASS);
		finish();
	}

	/**
	 * Adapter for displaying grid items.
	 */
	public class SampleAdapter extends BaseAdapter {
		/**
		 * Requires bitmapList to be non-null. onPostExecute only attaches this adapter after
		 * LoadTask has run.
		 */
		@Override
		public int getCount() {
			return bitmapList.size();
		}
		@Override
		public Object getItem(int position) {
			// A position past the end yields null instead of throwing.
			if(bitmapList.size() > position){
				return bitmapList.get(position);
			}else{
				return null;
			}
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused. A new one adjusts its bounds, so its height follows the
			// 640x480 thumbnail's aspect ratio.
			if (convertView == null) {
				convertView = new ImageView(getApplicationContext());
				((ImageView) convertView).setAdjustViewBounds(true);
			}
			if(bitmapList.size() > 0){
				((ImageView) convertView).setImageBitmap(bitmapList.get(position));
			}
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are refused while shots are still being taken.
		if(isWorking){
			Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_wait_loading), Toast.LENGTH_SHORT).show();
		}else{
			// The viewer gets the tapped grid position together with the whole path list.
			Intent intent = new Intent(this, MobileDoctor_Utils_FullScreenViewerActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("fileList", fileList);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, which is the code testNext uses.
		if(requestCode == 1) {
	        String fileName = null;
	        long endTime = 0L;
	        String error_msg = null;
	        if (data != null) {
		        Bundle bundle = data.getExtras();
		        if (bundle != null) {
			        fileName = bundle.getString("fileName");
			        // Result code 1 is the capture activity's error code, distinct from RESULT_OK
			        // (-1) and RESULT_CANCELED (0).
			        if ( resultCode == 1) {
			        	error_msg = bundle.getString("Error");
			        } else {
			        	endTime = bundle.getLong("endTime");
			        	// Example: with endTime 10000 and the current time 10400, 10400 < 11000,
			        	// so the main thread sleeps one second. An endTime of 0 (extra absent)
			        	// skips the wait.
			        	if ((System.currentTimeMillis() < (endTime + 1000L)) && endTime != 0) {
			        			try{
			        				Thread.sleep(1000L);
			        			}catch(InterruptedException e){
								e.printStackTrace();
							}
			        	}
			        }
	        		// The path is kept whatever the result code, so partial shots still reach the
	        		// grid and get deleted in onDestroy.
	        		if (fileName != null && fileName.length() > 0) {
	        			if (fileList == null) {
	        				fileList = new ArrayList<String>();
	        			}
	        			fileList.add(fileName);		        	        	
	        		}
	        	}
	        }
			// On success, testNext either takes the next shot or loads the grid once the count is
			// reached.
			if(resultCode == RESULT_OK) {
				Log.i(TAG, "RESULT_OK");
				testNext();
			} else if(resultCode == RESULT_CANCELED) {
				// A cancelled shot asks the user whether to stop or continue.
				showExitDialog();
			} else if(resultCode == 1) {
				// A capture error shows the fail screen, where the user picks the verdict by hand.
				setContentView(R.layout.camera_fail);
   				((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_error));
				Button pass = (Button)findViewById(R.id.btn_pass);
				Button fail = (Button)findViewById(R.id.btn_fail);
				Button skip = (Button)findViewById(R.id.btn_skip);
				
				pass.setVisibility(View.VISIBLE);
				fail.setVisibility(View.VISIBLE);
				skip.setVisibility(View.VISIBLE);
			}
				
		}		
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void mOnClick(View view) {
		// Only the three verdict buttons fall through to finish and report. Any other view goes to
		// the base handler and returns without sending a result.
		switch (view.getId()) {
		case R.id.btn_pass:
			mTotalResult = "pass";
			setGdResult(ResultType.PASS);
			Log.i(TAG, "[total count] "+mTotalResult);
			break;
		case R.id.btn_fail:
			mTotalResult = "fail";
			setGdResult(ResultType.FAIL);
			Log.i(TAG, "[total count] "+mTotalResult);
			break;
		case R.id.btn_skip:
			mTotalResult = "skip";
			setGdResult(ResultType.USKIP);
			Log.i(TAG, "[total count] "+mTotalResult);
			break;
		default:
			super.mOnClick(view);
			return;
		}

		String strResult = "CameraFrontMulti||"+mTotalResult;
		Log.i(TAG, "Continue Camera Front Test Finish");
		finish();
		sendDiagResult(strResult);
	}

	@Override
	protected void onDestroy() {
	    // Each captured path is deleted first, then the CameraTest folder is emptied. The folder's
	    // entries must go before the folder itself, because File.delete does not remove a
	    // non-empty directory.
	    if(fileList != null){
	    	Iterator<String> i = fileList.iterator();
	    	while (i.hasNext()) {
	    		File f = new File(i.next());
	    		f.delete();
	    	} 
	    }
		File deleteFolder = new File(Environment.getExternalStorageDirectory(),
				"CameraTest");
		if(deleteFolder.exists()){
			for(String fileName : deleteFolder.list()) {
				File deleteFiles =  new File(deleteFolder, fileName);
				deleteFiles.delete();
			}
			deleteFolder.delete();
		}
		super.onDestroy();
	}

	/**
	 * Returns 0 until showStartDialog has run.
	 */
	public static int getSelectedCameraId(){
		return mSelectedCameraId;
	}
	
	/**
	 * Prefills defaultCount with the cursor at its end. The dialog cannot be cancelled, and
	 * invalid entries reopen it.
	 */
	public void showStartDialog(int defaultCount){
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater inflater=(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.camera_auto_set_count,null);
		TextView tv = (TextView) layout.findViewById(R.id.tvCount);
		this.mEt = (EditText) layout.findViewById(R.id.etCount);
		tv.setText( getString (R.string.auto_camera_max_cnt));
		mEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		mEt.setGravity(Gravity.CENTER);
    	Editable etext = mEt.getText();
        Selection.setSelection(etext, etext.length());
		String[] items = new String[1];
		items[0] = getString(R.string.auto_camera_facing_front);
		mEt.setText(Integer.toString(defaultCount));
		mEt.setSelection(mEt.length());
		Camera.getNumberOfCameras();
		// Always uses camera id 1, whatever the number of cameras.
		mSelectedCameraId = 1;

		alert.setTitle(getString(R.string.IDS_CAMERA_SUB_MSHOT_FCAM));
		alert.setView(layout);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				try{
					// Example: "0" or "abc" shows a toast and reopens the dialog with 3; "150"
					// reaches startTest, which reopens it with 100; "5" starts five shots.
					count = Integer.parseInt(mEt.getText().toString());;
					if(count == 0){
						Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_number_limit_take), Toast.LENGTH_SHORT).show();
						showStartDialog( 3);
					}else{
						isWorking = true;
						startTest();
					}
				}catch (NumberFormatException ex) {
					Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_number_limit_take), Toast.LENGTH_SHORT).show();
					showStartDialog( 3);
				}
			}
		});
		android.app.AlertDialog a = alert.create();
		// Keeps the soft keyboard hidden when the dialog first appears.
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		a.show();
	}

	private void showExitDialog(){
		new AlertDialog.Builder(MobileDoctor_Manual_Camera_Front_Multishot.this)
		.setTitle(R.string.exit)
		.setMessage(getString(R.string.auto_camera_exit_diagnosis))
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Yes stops the run. With no stored path it shows the no-photo fail screen;
				// otherwise it loads the shots taken so far.
				isWorking = false;
				if(fileList != null){
					if(fileList.isEmpty()){
						setContentView(R.layout.camera_fail);
		   				((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_no_photo));
		   				Button pass = (Button)findViewById(R.id.btn_pass);
						Button fail = (Button)findViewById(R.id.btn_fail);
						Button skip = (Button)findViewById(R.id.btn_skip);
						pass.setVisibility(View.VISIBLE);
						fail.setVisibility(View.VISIBLE);
						skip.setVisibility(View.VISIBLE);
					}else{
						load();
					}
				}else{
					setContentView(R.layout.camera_fail);
					((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_no_photo));
					Button pass = (Button)findViewById(R.id.btn_pass);
					Button fail = (Button)findViewById(R.id.btn_fail);
					Button skip = (Button)findViewById(R.id.btn_skip);
					pass.setVisibility(View.VISIBLE);
					fail.setVisibility(View.VISIBLE);
					skip.setVisibility(View.VISIBLE);
				}
			}
		}).setNegativeButton(R.string.continue_, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Log.i(TAG,"showExitDialog_setNegativeButton");
				// Continue resumes the loop. current already counted the cancelled shot, so with
				// count 3, a cancel on shot 2 followed by Continue takes shot 3 next and then
				// loads.
				testNext();
			}
		}).setCancelable(false).show();
	}

	/**
	 * Yes shows the thumbnails, or the no-photo screen when fileList is empty, so fileList must be
	 * non-null by then. The cancel button and the back key both show the exit-without-taking fail
	 * screen.
	 */
	private void showResultDialog(){
		new AlertDialog.Builder(MobileDoctor_Manual_Camera_Front_Multishot.this)
					.setTitle(getString(R.string.auto_camera_complete))
					.setMessage(getString(R.string.auto_camera_check_image) + msg)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(fileList.isEmpty()){
								setContentView(R.layout.camera_fail);
				   				((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_no_photo));
				   				Button pass = (Button)findViewById(R.id.btn_pass);
								Button fail = (Button)findViewById(R.id.btn_fail);
								Button skip = (Button)findViewById(R.id.btn_skip);
								pass.setVisibility(View.VISIBLE);
								fail.setVisibility(View.VISIBLE);
								skip.setVisibility(View.VISIBLE);
							}else{
								load();
							}
						}
					}).setNegativeButton(R.string.cancel_test, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setContentView(R.layout.camera_fail);
			   				((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_exit_without_take));
			   				Button pass = (Button)findViewById(R.id.btn_pass);
							Button fail = (Button)findViewById(R.id.btn_fail);
							Button skip = (Button)findViewById(R.id.btn_skip);
							pass.setVisibility(View.VISIBLE);
							fail.setVisibility(View.VISIBLE);
							skip.setVisibility(View.VISIBLE);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							setContentView(R.layout.camera_fail);
			   				((TextView)findViewById(R.id.camera_fail_comment)).setText(getString(R.string.auto_camera_exit_without_take));
							Button pass = (Button)findViewById(R.id.btn_pass);
							Button fail = (Button)findViewById(R.id.btn_fail);
							Button skip = (Button)findViewById(R.id.btn_skip);
							pass.setVisibility(View.VISIBLE);
							fail.setVisibility(View.VISIBLE);
							skip.setVisibility(View.VISIBLE);
						}
					}).show();
    }

	private void startTest(){
		// A count over 100 reopens the start dialog prefilled with 100. The value is then re-read
		// from the dialog rather than clamped here.
		if(count > 100){
			Toast.makeText(getApplicationContext(), getString(R.string.auto_camera_warn_max_cnt), Toast.LENGTH_SHORT).show();
			showStartDialog( 100);
		}else{
			Log.i(TAG, "startTest"); 
			testNext();
		}
	}

	private void testNext() {
		// Each call launches one capture and onActivityResult calls back here, so the loop
		// advances one shot per returned result. Example with count 3: current goes 0→1, 1→2, 2→3,
		// and the fourth call loads the grid.
		if (current < count) {
			current++;
			Toast.makeText(this,getString(R.string.auto_camera_shooting) + " (" + current + "/" + count
					+ ")", Toast.LENGTH_SHORT).show();
			// The CAMERA_TYPE extra selects the front camera, and request code 1 matches the check
			// in onActivityResult.
			Intent intent = new Intent(getApplicationContext(), MobileDoctor_Manual_Camera_AutoTakePicture.class);
			intent.putExtra("CAMERA_TYPE", "FRONT_CAMERA"); 			
			startActivityForResult(intent, 1);
		} else {
			// The last shot has returned, so grid taps are allowed again.
			isWorking = false;
			Log.i(TAG, "load"); 
			load();
			setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_FCAM), getResources().getString(R.string.IDS_CAMERA_SUB_MSHOT_FCAM_GUIDE));
		}
	}

	/**
	 * Each call starts a fresh task, since an AsyncTask instance can only be executed once.
	 */
	private void load(){
		LoadTask myTask = new LoadTask();
		myTask.execute();
	}

	private class LoadTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute"); 
			// Cancelling the progress dialog with the back key cancels the task and interrupts
			// doInBackground. onCancelled then dismisses the dialog.
			progress = new ProgressDialog(MobileDoctor_Manual_Camera_Front_Multishot.this);
			progress.setMessage(getString(R.string.auto_camera_loading));
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					cancel(true);
				}
			});
			super.onPreExecute();
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Log.i(TAG, "doInBackground");
			// Runs off the main thread and only reads fileList, which the main thread appends to
			// between shots.
			if(fileList != null){
				Iterator<String> iter = fileList.iterator();
				while (iter.hasNext()) {
					String file = iter.next();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The sample size is computed from outWidth, which a bounds-only decode fills
					// before the full decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file, options);
					options.inJustDecodeBounds = false;
					// Example: a 4032-pixel-wide image gives 4032 / 640 = 6.3, ceiled to 7. Any
					// width up to 640 gives 1.
					options.inSampleSize = (int) Math.ceil(options.outWidth / 640.0F);
					Bitmap bitmap = BitmapFactory.decodeFile(file, options);
					if(bitmap != null){
						// Every thumbnail is forced to 640x480 without filtering, whatever the
						// source's aspect ratio. Files that fail to decode yield null and are
						// skipped.
						bitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, false);
					}
					if(bitmap != null){
						if(bitmapList == null){
							bitmapList = new ArrayList<Bitmap>();
						}
						bitmapList.add(bitmap);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "onPostExecute"); 
			progress.dismiss();
			// The adapter is created only here, after all decoding, so getCount sees the finished
			// list.
			gridView.setAdapter(new SampleAdapter());
			gridView.invalidateViews();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i(TAG, "onProgressUpdate"); 
		}

		@Override
		protected void onCancelled() {
			// On cancellation onPostExecute does not run, so the grid keeps no adapter.
			progress.dismiss();
			super.onCancelled();
			Log.i(TAG, "onCancelled"); 
		}
	}

	private void setGdResult(ResultType resultType){
		// Builds a record tagged "AF" / "FrontContinue" carrying the result string and the diag
		// code, then hands it to the base setResult.
		GdResultTxt gdResultTxt = new GdResultTxt("AF", "FrontContinue", Utils.getResultString(resultType));

		GdResultTxtBuilder builder = new GdResultTxtBuilder(MobileDoctor_Manual_Camera_Front_Multishot.this, Utils.getResultString(resultType), getDiagCode(),"", gdResultTxt );
		setResult(resultType, builder);
	}

	@Override
	public void handleGdException( GDBundle bundle) {
		// Any exception reported through this hook records N/A.
		ResultType result = ResultType.NA;
		setGdResult(result);
	}

	@Override
	protected void setGdResult(ResultType resultType, GDBundle bundle, int toolType) {
		// The bundle and toolType are ignored, and only the result type is recorded.
		setGdResult(resultType);
	}

}
