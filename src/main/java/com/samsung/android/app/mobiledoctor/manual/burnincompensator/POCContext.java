/*
 * Handles the panel's POC data. It loads the native checksum-writing library and reads POC status
 * from sysfs. When the checksum is not "0" it retries the apply task, and it toggles POC through
 * the poc_onoff node. Backup completion is reported through NetworkSender, off the main thread.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.os.Looper;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class POCContext {

	public static final String TAG = "acaran";

	static {
		// Runs once, when the class is first initialized; the native methods below resolve against
		// this library.
		System.loadLibrary("secburnincompensator-lib");
	}

	//read POC status from /sys/class/lcd/panel/poc file
	static String readPocStatus(){
		return BurninCompensatorContext.readFromPath("/sys/class/lcd/panel/poc");
	}

	//native function to write checksum from poc
	public static native int writeCheckSumA51(String casPath, byte[] checksum);
	public static native int writeCheckSumCanvas1(String casPath, byte[] checksum);
	public static native int writeCheckSumStarCrown(String casPath, byte[] checksum);
	public static native int writeCheckSumJackpot(String casPath, byte[] checksum);
	public static native int writeCheckSumBeyond0(String casPath, byte[] checksum);
	public static native int writeCheckSumBeyond12(String casPath, byte[] checksum);
	public static native int writeCheckSumA70(String casPath, byte[] checksum);
	public static native int writeCheckSumA30A50(String casPath, byte[] checksum);

	/**
	 * The checksum stays "NONE" when the status cannot be read. It becomes "AIO" when the status
	 * has no second space-separated token; otherwise it is that token, so status "OK 0" gives "0".
	 */
	static void checkPOCChecksum(MobileDoctorManualBurnInCalTest MobileDoctorActivity){

		String status = readPocStatus();
		String checksum = "NONE";

		if(status!=null) {
			checksum = "AIO";
			try {
				checksum = status.split(" ")[1];
			} catch (ArrayIndexOutOfBoundsException orig) {
				// No checksum - keep AIO
			}
		}

		Log.e("acaran","POC Status : " + status);
		Log.e("acaran","POC Checksum : " + checksum);
		Log.e("acaran","POC retryCount : " + BurninCompensatorContext.retryCount);

		// Any value other than "0", including "NONE" and "AIO", triggers a retry. The
		// post-increment lets retryCount values 0 through 4 start POCApplyTask, five tries in all;
		// after that an error code is written.
		if(checksum.compareTo("0") != 0)
		{
			if(BurninCompensatorContext.retryCount++<5)
			{
				new BurninCompensatorContext.POCApplyTask(MobileDoctorActivity).execute("/sdcard/poc.vec", "/dev/poc", "FALSE", "TRUE");
			}
			else
			{
				MobileDoctorActivity.setErrorCodeWrite();
			}
		}
		else
		{
			// A "0" checksum removes the backup vector, the try and fail counters and the poc_user
			// file.
			File[] emptyfiledlist = new File[]{
					new File("/efs/etc/poc/org.vec"),
					new File("/efs/etc/poc/totalfailcount"),
					new File("/efs/etc/poc/totaltrycount"),
					new File("/efs/FactoryApp/poc_user")};
			for (File f:emptyfiledlist) {
				if(f.exists()){f.delete();}
			}
		}

	}
	/**
	 * Writes "1" or "0" to poc_onoff and then blocks the caller for 100 ms; enablePOC2_nodelay
	 * performs the same write without the pause.
	 */
	public static void enablePOC2(boolean bPocOn){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File("/sys/class/lcd/panel/poc_onoff"));
			final String pocEnablePollCount;
			if(bPocOn)pocEnablePollCount = "1";
			else pocEnablePollCount = "0";
			fos.write(pocEnablePollCount.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public static void enablePOC2_nodelay(boolean bPocOn){
		FileOutputStream fos = null;
		try {
			//write /sys/class/lcd/panel/poc_onoff file
			fos = new FileOutputStream(new File("/sys/class/lcd/panel/poc_onoff"));
			String pocEnablePollCount;
			if(bPocOn)pocEnablePollCount = "1";
			else pocEnablePollCount = "0";
			fos.write(pocEnablePollCount.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the send on a new thread when called from the main looper, and inline otherwise.
	 */
	public static void notifyPOCBackupCompleted() {
		if(Looper.myLooper() == Looper.getMainLooper()){
			new Thread(){
				@Override
				public void run() {
					new NetworkSender().send("POCBackupCompleted");
				}
			}.start();
		}
		else{
			new NetworkSender().send("POCBackupCompleted");
		}

	}

}
