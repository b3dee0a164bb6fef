/*
 * Runs a native CPU benchmark on a worker thread and reports one delimited result string to the
 * handler given at initialization, so Initialize must run before StartDiagnosis. The run first
 * checks total RAM. Above 1024 MiB it runs four native workloads into a shared ResultData, reads
 * times and scores from its CSV rows, and passes only when the total score exceeds 10000. Each
 * outcome raises exactly one of the auto manager's static pass, fail or na counters and ends in
 * SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.MobileDoctorMainActivity;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.cpu.benchmark.CoreBenchWork;
import com.samsung.sdet.benchmarkcommomlib.Constant;
import com.samsung.sdet.benchmarkcommomlib.ResultData;

import java.io.IOException;

public class MobileDoctor_Auto_CpuBenchmark extends MobileDoctorBase {

	private static String TAG = "MobileDoctor_Auto_CpuBenchmark";

	private Cpu_Info mCpuInfo = null;

	/**
	 * Holds the ten parsed values exactly as read from the CSV rows, as strings rather than
	 * numbers.
	 */
	public static class Cpu_Info {
		public String mResult = null;
		public String mFloat_time = null;
		public String mFloat_score = null;
		public String mPi_time = null;
		public String mPi_score = null;
		public String mMandelbrot_time = null;
		public String mMandelbrot_score = null;
		public String mBranch_time = null;
		public String mBranch_score = null;
		public String mTotal_time = null;
		public String mTotal_score = null;

		public Cpu_Info(String float_time, String float_score,
				String pi_time, String pi_score,
				String mand_time, String mand_score,
				String branch_time, String branch_score,
				String total_time, String total_score) {
			mFloat_time	= float_time;
			mFloat_score = float_score;
			mPi_time = pi_time;
			mPi_score = pi_score;
			mMandelbrot_time = mand_time;
			mMandelbrot_score = mand_score;
			mBranch_time = branch_time;
			mBranch_score = branch_score;
			mTotal_time = total_time;
			mTotal_score = total_score;
		}

		public void SetResult(String result){
			mResult = result;
		}
	}

	@Override
	public void Initialize(Context ctx, Handler hdl)
	{
		mContext = ctx;
		mHandler = hdl;
	}

	@Override
	public void StartDiagnosis() {
		Log.d(TAG, "StartDiagnosis()");

		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String data = "";

				// On IOException the run counts as a failure and a fail result with "na" values is sent.
				try {
					// Devices with 1024 MiB of RAM or less skip the benchmark entirely and are
					// counted as na instead of pass or fail.
					if(CheckAvailableRamSize()){
						data = GetCpuBenchmarkScore();
						// The check searches the whole result string, whose grade slot holds
						// "pass" or "fail" as chosen in GetCpuBenchmarkScore.
						if(data.contains("fail")){
							MobileDoctor_AutoManager.mTotalFailCount++;
							Log.d(TAG, "[total count] fail");
						}else{
							MobileDoctor_AutoManager.mTotalPassCount++;
							Log.d(TAG, "[total count] pass");
						}
					}else{
						// Eleven slots match the normal layout: a grade slot followed by ten time
						// and score values.
						data = "CpuBenchmark||na&&na&&na&&na&&na&&na&&na&&na&&na&&na&&na";
						MobileDoctor_AutoManager.mTotalNaCount++;
						Log.d(TAG, "[total count] na");
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The grade slot reads "fail" here, while the ten value slots stay "na".
					data = "CpuBenchmark||fail&&na&&na&&na&&na&&na&&na&&na&&na&&na&&na";
					MobileDoctor_AutoManager.mTotalFailCount++;
					Log.d(TAG, "[total count] fail");
				}

				Log.e(TAG, "Result : " + data);
				// Runs on the worker thread, and the Handler delivers the message on its own
				// looper.
				SendResult(data);
			}
		});
		myThread.start();
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		StartDiagnosis();
	}

	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle bundle, int hint) {
	}

	/**
	 * Converts totalMem from bytes to MiB by dividing by 1048576. For example, 2147483648 bytes
	 * gives 2048 and returns true, while exactly 1073741824 gives 1024 and returns false because
	 * the test is strict. The memory query goes through the main activity's singleton, so that
	 * activity must exist.
	 */
	private boolean CheckAvailableRamSize(){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) MobileDoctorMainActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long TotalMems = 0;
		TotalMems = mi.totalMem / 1048576L;
		Log.i(TAG, "CheckAvailableRamSize() mi.totalMem1 : " + mi.totalMem + " mi.totalMem2 " + TotalMems);
		if(TotalMems > 1024){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void SendResult(String result) {
		Message msg = mHandler.obtainMessage();
		// Tagging the message with the CPU_BENCHMARK ordinal lets the shared handler tell which
		// test item the string belongs to.
		msg.what = Defines.AutoTestItems.CPU_BENCHMARK.ordinal();
		msg.obj = result;
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs the float, branch, Mandelbrot and pi workloads in that order into one ResultData,
	 * pausing 100 ms after each one. It then returns "CpuBenchmark||" followed by the grade and
	 * ten values, all joined by "&&".
	 */
	public String GetCpuBenchmarkScore() throws IOException {
		CoreBenchWork bench = new CoreBenchWork();
		ResultData result = new ResultData(Constant.TestCommand.NATIVE);
		// Float
		Log.d(TAG, "startBenchWork() FLOAT");
		bench.startBenchWork(Constant.TestCommand.NATIVE, Constant.TestNativeType.FLOAT, result);
		try {
			// An interrupted pause is ignored, and the next workload starts at once.
			Thread.sleep(100);
		} catch (Exception e) {
		}
		// Branch
		Log.d(TAG, "startBenchWork() BRANCH");
		bench.startBenchWork(Constant.TestCommand.NATIVE, Constant.TestNativeType.BRANCH, result);
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		// Mandelbrot
		Log.d(TAG, "startBenchWork() MANDELBROT");
		bench.startBenchWork(Constant.TestCommand.NATIVE, Constant.TestNativeType.MANDELBROT, result);
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		// PI
		Log.d(TAG, "startBenchWork() PI");
		bench.startBenchWork(Constant.TestCommand.NATIVE, Constant.TestNativeType.PI, result);
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		int count = 0;
		String mFloat_time = null;
		String mFloat_score = null;
		String mPi_time = null;
		String mPi_score = null;
		String mMandelbrot_time = null;
		String mMandelbrot_score = null;
		String mBranch_time = null;
		String mBranch_score = null;
		String mTotal_time = null;
		String mTotal_score = null;

		String[] records;
		// CSV rows arrive in a fixed order; the row position selects the field
		for (String str : result.getStringListForCSV()) {
			records = str.split(",");
			// Row position alone picks the field. The rows run in the order float, pi, Mandelbrot,
			// branch, then total, which differs from the run order. Rows 0 to 7 take column 2 and
			// the two total rows take column 1. Rows past 9 are ignored, and fields for missing
			// rows stay null.
			switch (count) {
				case 0:
					mFloat_time = records[2];
					break;
				case 1:
					mFloat_score = records[2];
					break;
				case 2:
					mPi_time = records[2];
					break;
				case 3:
					mPi_score = records[2];
					break;
				case 4:
					mMandelbrot_time = records[2];
					break;
				case 5:
					mMandelbrot_score = records[2];
					break;
				case 6:
					mBranch_time = records[2];
					break;
				case 7:
					mBranch_score = records[2];
					break;
				case 8:
					mTotal_time = records[1];
					break;
				case 9:
					mTotal_score = records[1];
					break;
			}
			count++;
		}

		mCpuInfo = new Cpu_Info(mFloat_time, mFloat_score,
								mPi_time, mPi_score,
								mMandelbrot_time, mMandelbrot_score,
								mBranch_time, mBranch_score,
								mTotal_time, mTotal_score);
		String cpubm_result;
		// The threshold is strict: a total score of 10000 fails and 10001 passes.
		if(Integer.parseInt(mCpuInfo.mTotal_score) > 10000){
			cpubm_result = "pass";
		}else{
			cpubm_result = "fail";
		}

		// The slot order is grade, float, pi, Mandelbrot, branch and total, with time before
		// score, matching the eleven-slot na strings above.
		String data = "CpuBenchmark" + "||" + cpubm_result + "&&" + mCpuInfo.mFloat_time + "&&" + mCpuInfo.mFloat_score + "&&" + mCpuInfo.mPi_time + "&&" + mCpuInfo.mPi_score + "&&" +
				mCpuInfo.mMandelbrot_time + "&&" + mCpuInfo.mMandelbrot_score + "&&" + mCpuInfo.mBranch_time + "&&" + mCpuInfo.mBranch_score + "&&" +
				mCpuInfo.mTotal_time + "&&" + mCpuInfo.mTotal_score;
		Log.d(TAG, "startBenchWork() data = " + data);
		return data;
	}
}
