/*
 * Runs one benchmark type and records how long it took. For the JAVA command it starts one thread
 * per available processor through BenchThreadFactory, waits for all of them and measures
 * wall-clock time itself. For any other command it calls the matching BenchmarkNDK test, which
 * returns its own duration. Either way the duration is added to the given ResultData, or to a new
 * one if none is passed, and that object is returned.
 */
package com.samsung.cpu.benchmark;

import com.samsung.benchmark.BenchmarkNDK;
import com.samsung.sdet.benchmarkcommomlib.BaseThread;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestCommand;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestNativeType;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestThreadNum;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestType;
import com.samsung.sdet.benchmarkcommomlib.ResultData;

import java.util.ArrayList;
import java.util.List;

public class CoreBenchWork {

    public ResultData startBenchWork(TestCommand testCommand , TestType testType){
       return startBenchWork(testCommand , testType , null);
    }
    public ResultData startBenchWork(TestCommand testCommand, TestType testType , ResultData resultData) {
    	
        long duration = 0;
        
        // Passing the same ResultData across calls lets the caller collect several types in one
        // object.
        if(resultData == null){
        	 resultData = new ResultData(testCommand);
        }
        TestThreadNum[] testThreadNum = TestThreadNum.values();
        
        // Taken before the work starts but used only by the Java path; the native path ignores it.
        long startTime = System.currentTimeMillis();

        // get AvailableProcessors
        int numCpuTest = Runtime.getRuntime().availableProcessors();

        // Any command other than JAVA is treated as native.
        if (testCommand.equals(TestCommand.JAVA)) {
            
            doJavaBenchWork(testType, numCpuTest);
            duration = System.currentTimeMillis() - startTime;
            
        } else{
            duration = doNativeBenchWork(testType, numCpuTest);
        } 
        
        // Only the first TestThreadNum constant is used, so every duration is filed under it
        // whatever the thread count.
        resultData.addResult(testType, testThreadNum[0], duration);
        
        return resultData;
    }
    
    private void doJavaBenchWork(TestType testType , int numOfCpuTest){
        List<BaseThread> threadList = new ArrayList<BaseThread>();
        try {
        	// Starts one thread per processor, each running its share of the workload. An
        	// interrupt is only logged, and the elapsed time is still recorded.
        	for (int i = 0; i < numOfCpuTest; i++) {
        		// The processor count also serves as the loop count given to every thread.
        		BaseThread baseThread = BenchThreadFactory.create(testType, numOfCpuTest, i);
        		threadList.add(baseThread) ;
        		baseThread.start();
        	}
            // Joining every thread before returning makes the measured time cover the slowest one.
            for (BaseThread thread : threadList) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Any type other than the four matched here leaves the duration at 0, and that 0 is recorded
     * as the result.
     */
    private long doNativeBenchWork(TestType testType , int numOfCpuTest){
        long duration = 0;
        
        BenchmarkNDK benchNDK = new BenchmarkNDK();
        if(testType.equals(TestNativeType.FLOAT)){
            duration = benchNDK.floatTest(numOfCpuTest);
        }
        else if(testType.equals(TestNativeType.PI)){
            duration = benchNDK.piTest(numOfCpuTest);
        }
        else if(testType.equals(TestNativeType.MANDELBROT)){
            duration = benchNDK.mandTest(numOfCpuTest);
        }
        else if(testType.equals(TestNativeType.BRANCH)){
            duration = benchNDK.branchTest(numOfCpuTest);
        }
        
        return duration;
    }
}
