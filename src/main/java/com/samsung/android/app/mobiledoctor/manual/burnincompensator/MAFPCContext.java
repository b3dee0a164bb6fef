/*
 * Applies panel burn-in compensation data and records its state in date-stamped marker files under
 * /efs/afc. It uses the mDNIe system service, whose hidden methods are called by reflection, and a
 * native routine. Failures are logged and swallowed, so callers get no failure result.
 * MAFPCApplyTask copies one or two vector files behind a spinner dialog and triggers the apply
 * only if no copy failed. MAFPCOnTask skips the copy and triggers the apply directly. Both read
 * params[4] as "TRUE" or "FALSE" and afterwards refresh the activity and pass that flag to
 * DisplayOnOff.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;
import com.samsung.android.hardware.display.SemMdnieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MAFPCContext {
	
	private static native int updateAbcData(String abcPath, String deviceName);
	
	/**
	 * Order matters: it stamps today's date (yyyyMMdd) into cs_mca_applied, then deletes the
	 * rewrited marker written by stopSelfBurninCompensation. Only then does it pass the block file
	 * and device model to the native routine, whose int result is ignored.
	 */
	public static void applyContinousAbcData() {

		Log.i("MobileDoctorManualBurnInCalTest", "applyContinousAbcData()");

		String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		final String cs_mca_applied = "/efs/afc/cs_mca_applied";
		MobileDoctorManualBurnInCalTest.fileWriteString(cs_mca_applied, todayDate);

		eraseFileForContinuousCompensation();

		final String mdnie_block = "/sdcard/mdnie_block";
		updateAbcData(mdnie_block, Build.MODEL);
	}

	/**
	 * Deletes each listed marker only if it exists; a failed delete is not reported.
	 */
	private static void eraseFileForContinuousCompensation() {
		File[] files = new File[]
				{
						new File("/efs/afc/rewrited")
				};
		
		for(File file : files){
			if(file.exists())
				file.delete();
		}
	}

	public static void applyAbcData(Context context) {

		Log.i("MobileDoctorManualBurnInCalTest", "applyAbcData()");

		// Any failure, including a missing service or method, is caught and only logged, so the
		// caller cannot tell whether the data was applied.
		try {
			SemMdnieManager semMdnieManager = (SemMdnieManager) context
					.getSystemService("mDNIe");
			Class<?> semMdnieManagerClass = Class
					.forName("com.samsung.android.hardware.display.SemMdnieManager");

			if (semMdnieManagerClass != null) {
				// The method is looked up by name at run time; if the class lacks it,
				// NoSuchMethodException lands in the catch below.
				Method method = semMdnieManagerClass.getDeclaredMethod("afpcDataApply");
				method.invoke(semMdnieManager);
			}

		} catch (Exception e) {
			Log.e("MobileDoctorManualBurnInCalTest", e.toString());
		}

	}

	/**
	 * Turns compensation off through afpcWorkOff and then stamps today's date into the rewrited
	 * marker. The stamp is written only if the reflective call did not throw.
	 */
	public static void stopSelfBurninCompensation(Context context) {

		Log.i("MobileDoctorManualBurnInCalTest", "stopSelfBurninCompensation()");
		try {
			SemMdnieManager semMdnieManager = (SemMdnieManager) context
					.getSystemService("mDNIe");
			Class<?> semMdnieManagerClass = Class
					.forName("com.samsung.android.hardware.display.SemMdnieManager");
			if (semMdnieManagerClass == null) {
				return;
			}
			Method method = semMdnieManagerClass.getDeclaredMethod( "afpcWorkOff");
			method.invoke(semMdnieManager);
			
			String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

			final String compensLogPath = "/efs/afc/rewrited";
			MobileDoctorManualBurnInCalTest.fileWriteString(compensLogPath, todayDate);


		} catch (Exception e) {
			Log.e("MobileDoctorManualBurnInCalTest", e.toString());
		}
	}

	/**
	 * Reapplies the data already in place without copying files, reusing the parent's dialog from
	 * onPreExecute. It overrides onPostExecute completely, so mPOCWrited and the shared static
	 * test state are left untouched.
	 */
	public static class MAFPCOnTask extends MAFPCApplyTask {
		
		public MAFPCOnTask(MobileDoctorManualBurnInCalTest MobileDoctorActivity) {
			super(MobileDoctorActivity);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Needs at least five params even though only index 4 is read; fewer entries throw
			// ArrayIndexOutOfBoundsException on the worker thread.
			sendSignal = params[4];
			if (BurninDevice.getVectorType() == BurninCompensatorContext.VECTORTYPE_MAFPC) {
				try {
					SemMdnieManager semMdnieManager = (SemMdnieManager) mainActivity.mContext
							.getSystemService("mDNIe");
					Class<?> semMdnieManagerClass = Class
							.forName("com.samsung.android.hardware.display.SemMdnieManager");

					if (semMdnieManagerClass != null) {
						Method method = semMdnieManagerClass.getDeclaredMethod("afpcDataApply");
						method.invoke(semMdnieManager);
					}

				} catch (Exception e) {
					Log.i("MobileDoctorManualBurnInCalTest", e.toString());
				}

			}
			asyncdialog.setProgress(100);
			asyncdialog.dismiss();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mainActivity.refresh(false);
			mainActivity.mPatchView.setKeepOnScreen(false);
			Log.i("MobileDoctorManualBurnInCalTest", "MAFPCOnTask:MSG_LCD_OFF CALL");
			new DisplayOnOff(mainActivity).displayOnOff(new DisplayOnOff.Option(
					sendSignal.compareTo("TRUE") == 0, false));
		}
		
	}
			
	/**
	 * Expects params in this order: [0] and [1] are the source and destination of the first
	 * vector, and [2] and [3] are an optional second pair, copied only when both are non-null. [4]
	 * is the "TRUE" or "FALSE" signal flag.
	 */
	public static class MAFPCApplyTask extends AsyncTask<String, Void, Void> {
		protected final static int MSG_LCD_OFF = 0;
		protected final static int MSG_LCD_ON = 1;
		protected final static int MSG_SEND_FINISH_SIGNAL = 2;
		String sendSignal = "FALSE";
		/**
		 * Set by copyFile on any IOException. It gates the apply on the worker thread and the
		 * mPOCWrited update on the UI thread.
		 */
		boolean copyFailed = false;

		public final MobileDoctorManualBurnInCalTest mainActivity;
		ProgressDialog asyncdialog;

		public MAFPCApplyTask(MobileDoctorManualBurnInCalTest MobileDoctorActivity) {
			this.mainActivity = MobileDoctorActivity;
			asyncdialog = new CustomProgressDialog(mainActivity);
		}

		@Override
		protected void onPreExecute() {
			asyncdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			asyncdialog.setCancelable(false);
			asyncdialog.setMessage(mainActivity.getString(R.string.IDS_BURNIN_MSG_PREPARING));
			asyncdialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			sendSignal = params[4];
			if (BurninDevice.getVectorType() == BurninCompensatorContext.VECTORTYPE_MAFPC) {
				// A failed first copy does not stop the second copy; only the apply that follows
				// is skipped.
				copyFile(params[0], params[1]);
				if (params[2] != null && params[3] != null) {
					copyFile(params[2], params[3]);
				}
				if (!copyFailed) {
					MAFPCContext.applyAbcData(mainActivity.mContext);
				}
			}

			asyncdialog.setProgress(100);
			asyncdialog.dismiss();
			return null;
		}

		/**
		 * Copies in 4096-byte chunks, caps the output at the vector size and shows progress as a
		 * percentage of that size. Errors set copyFailed and show a toast on the UI thread instead
		 * of throwing.
		 */
		private void copyFile(String srcPath, String dstPath) {
			File srcFile = new File(srcPath);
			File dstFile = new File(dstPath);
			long fileSize = srcFile.length();
			long totalLen = 0;

			// fall back to the vector size when the source length is unknown
			if (fileSize == 0) {
				fileSize = BurninDevice.getPOCVectorSize();
			}
			Log.i("MobileDoctorManualBurnInCalTest", "vector size : " + fileSize);

			OutputStream fos = null;
			InputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				fos = new FileOutputStream(dstFile);
				byte[] buffer = new byte[4096];
				int readLen;
				while ((readLen = fis.read(buffer)) != -1) {
					totalLen += readLen;
					Log.i("MobileDoctorManualBurnInCalTest", "file copy : " + readLen + " / " + totalLen);
					// For fileSize 5000, the first read brings totalLen to 4096, which is written
					// whole at progress 81. The second read brings totalLen to 8192, which exceeds
					// 5000, so 5000 - (8192/4096 - 1)*4096 = 904 bytes are written and the output
					// ends at exactly 5000.
					if (totalLen > fileSize) {
						// truncate the last chunk to the vector size
						fos.write(buffer, 0, (int) (fileSize - (totalLen / 4096 - 1) * 4096));
						asyncdialog.setProgress(100);
						break;
					}
					fos.write(buffer, 0, readLen);
					asyncdialog.setProgress((int) ((float) totalLen / fileSize * 100.0f));
				}
				Log.i("MobileDoctorManualBurnInCalTest", "file copy finished: " + totalLen);
			} catch (final IOException e) {
				copyFailed = true;
				Log.i("MobileDoctorManualBurnInCalTest", "FileCopyException : " + e.toString());
				mainActivity.runOnUiThread(() -> mainActivity.showToast(e.toString()));
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed copy leaves mPOCWrited as it was rather than clearing it.
			if (!copyFailed) {
				BurninCompensatorContext.mPOCWrited = true;
			}
			MobileDoctorManualBurnInCalTest.nShowCompensated = 0;
			MobileDoctorManualBurnInCalTest.mGray = 245;
			MobileDoctorManualBurnInCalTest.showingRGBW = 0;
			
			mainActivity.refresh(false);
			mainActivity.mPatchView.setKeepOnScreen(false);

			Log.i("MobileDoctorManualBurnInCalTest", "MAFPCApplyTask:MSG_LCD_OFF CALL");
			new DisplayOnOff(mainActivity).displayOnOff(new DisplayOnOff.Option(
					sendSignal.compareTo("TRUE") == 0, true));
			super.onPostExecute(result);
		}
		
	}

}
