/*
 * Runs a manual video-recording check: it opens camera id 0, shows its preview on a SurfaceView,
 * records a short MP4 to external storage and passes if the file is non-empty when the length cap
 * is hit. onCreate registers this activity as the surface callback, and surfaceChanged then opens
 * the camera, starts the preview and starts the recorder. The recorder's info listener calls
 * stopRecording(true), which frees the recorder and camera and hands off to setResult for grading
 * and reporting "CameraVideo||<result>". The pass, fail and skip buttons can end the test earlier,
 * and onDestroy deletes the recording and its folder. mCamera, mrec, holder and recFilePath are
 * the state shared across these callbacks.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

@DiagnosticsUnitAnno(
        DiagCode = "AJ4",
        DiagOrder = 30270,
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_Camera_Video extends MobileDoctorBaseActivity implements
		SurfaceHolder.Callback {
	private static final String TAG = "MobileDoctor_Manual_Camera_Video";

	private SurfaceView mPreview;
	/**
	 * Non-null only between recorder creation and release; surfaceChanged uses it to avoid
	 * starting twice, and a failed prepare resets it to null.
	 */
	public MediaRecorder mrec;
	private SurfaceHolder holder;
	/**
	 * Stays null until startRecording runs, so onDestroy uses it to tell whether there is a file
	 * and folder to clean up.
	 */
	private String recFilePath = null;
    private String mTotalResult;
    private int cameraID = 0;
    String path;
	/**
	 * Per-app memory class in MB, filled in by getAvailableRamSize during onCreate; a value above
	 * 64 selects the high-quality profile.
	 */
	private int heapLimit;

	/**
	 * The value is 5000 and goes to setMaxDuration, which counts milliseconds, so each recording
	 * is capped at five seconds.
	 */
	public static final int REC_MAX_DURATION_SEC = 1000 * 5;

	private Camera mCamera;

	// SurfaceHolder.Callback
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "surfaceChanged  Camera: " + mPreview.getId());
		// Once a recorder exists, further surface changes are ignored so a second
		// preview and recording are not started over the running one.
		if (mrec != null) {
		    Log.i(TAG,"In recording... Skip surfaceChanged CALLBACK ");
		    return;
        }
		// A false return or a RuntimeException from the camera calls, such as an empty
		// preview-size list, both end the test as fail: finish, record FAIL and send
		// "CameraVideo||fail".
		try {
			if (startCameraPreview() == true) {
				startRecording();
			} else {

                Log.i(TAG, "fail startCameraPreview");
                finish();
                mTotalResult = "fail";
                setGdResult(ResultType.FAIL);
                sendDiagResult("CameraVideo" +"||"+ mTotalResult);
                Log.i(TAG, "[total count] fail");
			}
		} catch (RuntimeException e) {

            Log.i(TAG, "Camera Recoding Test Finish");
            finish();
            mTotalResult = "fail";
            setGdResult(ResultType.FAIL);
            sendDiagResult("CameraVideo" +"||"+ mTotalResult);
            Log.i(TAG, "[total count] fail");
		}
	}

	// SurfaceHolder.Callback
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed  Camera: " + mPreview.getId());
		closeCamera();
	}

	private void createCameraSurface() {
        Log.i(TAG, "createCameraSurface ");
		holder = mPreview.getHolder();
		holder.addCallback(this);
		// Older platform versions needed the push-buffer type for camera preview surfaces; newer
		// versions set it automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated  Camera: " + mPreview.getId());
	}

	private boolean startCameraPreview() {
		Log.e(TAG, "startCameraPreview");
		if (safeCameraOpen(cameraID) == false) {
			Log.e(TAG, "startCameraPreview fail return");
			return false;
		}
		Camera.Parameters cameraParams;

        if (mCamera == null) {
			Log.e(TAG, "startCameraPreview2 return");
			return false;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		cameraParams = mCamera.getParameters();
		List<android.hardware.Camera.Size> listPreviewSize = cameraParams
				.getSupportedPreviewSizes();
		// Uses whichever preview size the camera lists first, with no size matching.
		Size previewSize = listPreviewSize.get(0);

		cameraParams.setPreviewSize(previewSize.width, previewSize.height);
		// Rotates the preview by 90 degrees so it displays upright in portrait.
		mCamera.setDisplayOrientation(90);

		mCamera.setParameters(cameraParams);
		mCamera.startPreview();
		return true;
	}

	private void removeCallBack() {
		holder.removeCallback(this);
		holder = null;
	}

	private boolean safeCameraOpen(int id) {
		boolean qOpened = false;

		try {
			// Releases any camera this activity still holds before opening again, so the new open
			// is not blocked by our own handle.
			stopPreviewAndFreeCamera();
			mCamera = Camera.open(id);
			qOpened = (mCamera != null);
		} catch (Exception e) {
			Log.e(TAG, "failed to open Camera");
			e.printStackTrace();
		}

		return qOpened;
	}

	private void stopPreviewAndFreeCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			stopPreviewAndFreeCamera();
			// Also detaches this activity from the surface holder and nulls it, but only when a
			// camera was held.
			removeCallBack();
		}
	}

	private void startRecording() {

		// Opens the default camera only if the preview step left none held.
		if (mCamera == null) {
			mCamera = Camera.open();
		}

		// The recording is written to <external storage>/CameraTest/rec_<current millis>.mp4, and
		// the folder is created if it is missing.
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "CameraTest";
		File folder = new File(path);
		folder.mkdirs();

		String create_time_ms = "/rec_" + System.currentTimeMillis()
				+ ".mp4";
		File recFile = new File(path, create_time_ms);
		recFilePath = path + create_time_ms;

		Parameters params = mCamera.getParameters();
		List<Size> sizes = params.getSupportedPreviewSizes();
		List<int[]> list1 = params.getSupportedPreviewFpsRange();
		List<Size> sizes2 = params.getSupportedVideoSizes();
		int[] max = list1.get(0);

		Size size = sizes.get(0);

		Size size2;
		if (sizes2 != null) {
			size2 = sizes2.get(0);
		} else {
			size2 = sizes.get(0);
		}

		mrec = new MediaRecorder();
		mCamera.lock();
		// MediaRecorder.setCamera requires the camera to be unlocked so the media service can use
		// it.
		mCamera.unlock();
		mrec.setCamera(mCamera);
		// Audio and video sources must be set before setProfile, which reads them when applying
		// the profile.
		mrec.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Profile chosen by heap size; on failure fall back to the best profile the camera supports
		try {
			if (heapLimit > 64) {
				mrec.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			} else {
				mrec.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			}
		} catch (Exception e) {
			CamcorderProfile mProfile = null;

			// Picks the first supported entry on the ladder 1080P, 720P, 480P, HIGH, LOW, CIF; a
			// camera with 720P but no 1080P gets 720P. If none match, no profile is set.
			if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_1080P)) {
				mProfile = CamcorderProfile
						.get(cameraID, CamcorderProfile.QUALITY_1080P);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_1080P");
			} else if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_720P)) {
				mProfile = CamcorderProfile.get(cameraID,
						CamcorderProfile.QUALITY_720P);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_720P");
			} else if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_480P)) {
				mProfile = CamcorderProfile.get(cameraID,
						CamcorderProfile.QUALITY_480P);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_480P");
			} else if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_HIGH)) {
				mProfile = CamcorderProfile.get(cameraID,
						CamcorderProfile.QUALITY_HIGH);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_HIGH");
			} else if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_LOW)) {
				mProfile = CamcorderProfile.get(cameraID,
						CamcorderProfile.QUALITY_LOW);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_LOW");
			} else if (CamcorderProfile.hasProfile(cameraID,
					CamcorderProfile.QUALITY_CIF)) {
				mProfile = CamcorderProfile.get(cameraID,
						CamcorderProfile.QUALITY_CIF);
				Log.v(TAG, "+ CamcorderProfile.QUALITY_CIF");
			}

			if (mProfile != null) {
				Log.v(TAG, "++ profile.fileFormat: " + mProfile.fileFormat);
				Log.v(TAG, "++ profile.videoFrameRate: "
						+ mProfile.videoFrameRate);
				Log.v(TAG, "++ profile.videoFrameWidth: "
						+ mProfile.videoFrameWidth + " X "
						+ mProfile.videoFrameHeight);
				Log.v(TAG, "++ profile.videoBitRate: " + mProfile.videoBitRate);
				Log.v(TAG, "++ profile.videoCodec: " + mProfile.videoCodec);

				Log.v(TAG, "++ profile.audioBitRate: " + mProfile.audioBitRate);
				Log.v(TAG, "++ profile.audioChannels: "
						+ mProfile.audioChannels);
				Log.v(TAG, "++ profile.audioSampleRate: "
						+ mProfile.audioSampleRate);
				Log.v(TAG, "++ profile.audioCodec: " + mProfile.audioCodec);

				mrec.setProfile(mProfile);
			}
		}

		// Output file, preview surface and duration cap all have to be set after the profile and
		// before prepare.
		mrec.setOutputFile(recFilePath);
		mrec.setPreviewDisplay(holder.getSurface());
		mrec.setMaxDuration(REC_MAX_DURATION_SEC);

		mrec.setOnInfoListener(new OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Fires once the five-second cap is reached, and grading then goes through
				// stopRecording(true).
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stopRecording(true);
				}
			}
		});

		// If prepare fails, the recorder is released, the camera is relocked and the preview
		// resumed, and mrec is set to null. That skips start, leaves the activity waiting for a
		// button, and lets a later surfaceChanged try again.
		try {
			mrec.prepare();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			mrec.reset();
			mrec.release();
			mCamera.lock();
			mCamera.startPreview();
			mrec = null;
		} catch (IOException e1) {
			e1.printStackTrace();
			mrec.reset();
			mrec.release();
			mCamera.lock();
			mCamera.startPreview();
			mrec = null;
		}
		if (mrec != null) {
			try {
				mrec.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private long getAvailableRamSize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager localActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		localActivityManager.getMemoryInfo(mi);

        // Converts bytes to MB by integer division; for example, 2147483648 bytes gives 2048.
        long availableMemory = (mi.availMem) / (1048576L);

		heapLimit = localActivityManager.getMemoryClass();

		Log.i(TAG, "MobileDoctor_Manual_Camera_Video getAvailableRamSize : "
				+ availableMemory + " heap_limit " + heapLimit);
		return availableMemory;
	}

	private void stopRecording(Boolean isFinished) {
		if (mrec != null) {
			// Reset and release fully free the recorder before the camera is closed, so the camera
			// is not still held by the recorder.
			mrec.reset();
			mrec.release();
			mrec = null;
		}
		closeCamera();

		setResult(isFinished);
	}

	private void setResult(Boolean isFinished) {
        File file = new File(recFilePath);
		// Grades only when called with isFinished true and the file exists; the button and destroy
		// paths pass false and skip this block.
		if (file.exists() && isFinished) {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + recFilePath)));
			// Integer KB division, so a file under 1024 bytes counts as 0 KB and fails.
			long fileSize = file.length() / 1024L;
			Log.i(TAG, "Video_Test Finish - Video_Size : Video size:"
					+ fileSize + "KB");
			if (fileSize > 0L) {
				mTotalResult = "pass";
				setGdResult(ResultType.PASS);
				Log.i(TAG, "[total count] pass");
			} else {
				mTotalResult = "fail";
				setGdResult(ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
			}
			String result = "CameraVideo" +"||"+ mTotalResult;
			// Calls back into stopRecording with false, which finds the recorder and camera
			// already gone and stops the recursion.
			stopRecording(false);

			Log.i(TAG, "Camera Recoding Test Finish");
			finish();
			sendDiagResult(result);

		}
	}

	// ===========================================================
	// 생명주기
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) return;

		// The firmware check result is only logged and does not change the outcome.
		String returnStr = Common.CheckRearCameraFw_Factory();
		if (!("OK".equalsIgnoreCase(returnStr))) {
			Log.i(TAG, "Rear camera Firmware Fail of Factory");
		}

		// Called here so heapLimit is set before any recording picks its profile.
		getAvailableRamSize();
		setContentView(R.layout.camera_fail);
		setResultPopupStyle(ResultPopupStyle.PASS_FAIL);
		mPreview = (SurfaceView) findViewById(R.id.videoView);
		createCameraSurface();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (handleOnStart()) return;

		try {
			 // Reuses the catch block as the not-applicable path when this diagnostic code is on
			 // the excepted list.
			 if (isExceptedTest(getDiagCode())) throw new FileNotFoundException();
		} catch (FileNotFoundException e) {
            Log.i(TAG, "Camera Recoding Test Finish");
            finish();
            mTotalResult = "na";
			setGdResult(ResultType.NA);
            sendDiagResult("CameraVideo" +"||"+ mTotalResult);
			Log.i(TAG, "[total count] na");
		}

		// Models flagged as having no camera report "ns".
		if (Common.isNoCamModel()) {
            Log.i(TAG, "Camera Recoding Test Finish");
            finish();
            mTotalResult = "ns";
			setGdResult(ResultType.NS);
            sendDiagResult("CameraVideo" +"||"+ mTotalResult);
			Log.i(TAG, "[total count] NS");
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "MobileDoctor_Manual_Camera_Video onDestroy()");

		// Stops any recording, then deletes the file and sends a scan broadcast so the media store
		// drops its entry, then removes the CameraTest folder.
		if (recFilePath != null) {
			stopRecording(false);

			File rfile = new File(recFilePath);
			Log.i(TAG, "deleteFileName : " + rfile.getName());
			if (rfile.exists()) {
				rfile.delete();
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(rfile));
				sendBroadcast(intent);
			}

			Common.DeleteDir(path);
		} else {
			Log.i(TAG, "[no recFilePath]");
		}

		super.onDestroy();
	}

	@SuppressWarnings("unused")
	public static boolean onIsNotTestDisable(Context context,
											 DeviceInfoManager DIMg, GDBundle gdBundle) {
		Boolean isNotTest = false;
		// Returns true when the device lacks the camera feature.
		isNotTest = !(context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA));

		return isNotTest;
	}

	@Override
	public void onLowMemory() {
		Log.e(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void mOnClick(View v) {
		// Each button records its own result, then stopRecording(false) releases resources without
		// grading by file size. Other views go to the base class and skip the reporting below.
		switch (v.getId()) {
			case R.id.btn_skip:
                mTotalResult = "skip";
				setGdResult(ResultType.USKIP);
				Log.i(TAG, "[total count] Skip");
                break;
			case R.id.btn_pass:
                mTotalResult = "pass";
				setGdResult(ResultType.PASS);
				Log.i(TAG, "[total count] pass");
                break;
			case R.id.btn_fail:
                mTotalResult = "fail";
				setGdResult(ResultType.FAIL);
				Log.i(TAG, "[total count] fail");
                break;
			default:
				super.mOnClick(v);
				return;
		}

        String result = "CameraVideo" +"||"+ mTotalResult;

		stopRecording(false);

        Log.i(TAG, "Camera Recoding Test Finish");

        sendDiagResult(result);

		finish();

	}

	private void setGdResult(ResultType result) {
		// Every outcome is stored under code "AJ" with the name "Recording" and the same result
		// string.
		GdResultTxt manualGdResultTxt = new GdResultTxt("AJ", "Recording", Utils.getResultString(result));
		GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", manualGdResultTxt);
		setResult(result, builder);
	}

	@Override
	public void handleGdException(GDBundle gdbundle) {
		// Any diagnostics exception is recorded as not applicable.
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType result, GDBundle gdbundle, int startType) {
		setGdResult(result);
	}
}
