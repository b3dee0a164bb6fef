/*
 * Turns a Java benchmark type into the BaseThread that runs it. Both create overloads check the
 * four Java types FLOAT, MANDELBROT, BRANCH and STRING in turn and pass the loop count on. The
 * second also passes a CPU index, and CoreBenchWork uses that one.
 */
package com.samsung.cpu.benchmark;

import com.samsung.cpu.benchmark.thread.BranchThread;
import com.samsung.cpu.benchmark.thread.FloatThread;
import com.samsung.cpu.benchmark.thread.MandThread;
import com.samsung.cpu.benchmark.thread.StringThread;
import com.samsung.sdet.benchmarkcommomlib.BaseThread;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestJavaType;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestType;

public class BenchThreadFactory {
	   
	/**
	 * Throws IllegalArgumentException for null and for any other type, so a returned thread is
	 * never null.
	 */
	public static BaseThread create(TestType testType , int testLoop) {
        
        BaseThread thread = null;
        
        if(testType == null){
        	throw new IllegalArgumentException("TestType is null or invalid ");
        }else{
        	if (testType.equals(TestJavaType.FLOAT)) {
                thread = new FloatThread(testLoop);
            } else if (testType.equals(TestJavaType.MANDELBROT)) {
                thread = new MandThread(testLoop);
            } else if (testType.equals(TestJavaType.BRANCH)) {
                thread = new BranchThread(testLoop);
            } else if (testType.equals(TestJavaType.STRING)) {
                thread = new StringThread(testLoop);
            } else {
                throw new IllegalArgumentException("invalid TestType : " + testType);
            }
        }
        
        return thread;
    }
    
    /**
     * CoreBenchWork calls this with the processor count as testLoop and the thread's position 0 to
     * n-1 as cpuIndex; the same null and unknown-type rules apply.
     */
    public static BaseThread create(TestType testType , int testLoop , int cpuIndex) {
        
        BaseThread thread = null;
        
        if(testType == null){
        	throw new IllegalArgumentException("TestType is null or invalid ");
        }else{
        	if (testType.equals(TestJavaType.FLOAT)) {
                thread = new FloatThread(testLoop, cpuIndex);
            } else if (testType.equals(TestJavaType.MANDELBROT)) {
                thread = new MandThread(testLoop , cpuIndex);
            } else if (testType.equals(TestJavaType.BRANCH)) {
                thread = new BranchThread(testLoop , cpuIndex);
            } else if (testType.equals(TestJavaType.STRING)) {
                thread = new StringThread(testLoop , cpuIndex);
            } else {
                throw new IllegalArgumentException("invalid TestType : " + testType);
            }
        }
        
        return thread;
    }
}
