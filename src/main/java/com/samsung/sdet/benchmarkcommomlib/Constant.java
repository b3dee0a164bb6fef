/*
 * Holds shared keys, the allowed thread counts and the test-type enums used to label results, plus
 * a lookup from a command to the names of its tests.
 */
package com.samsung.sdet.benchmarkcommomlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Constant {
	public static final String MODE = "mode";
	public static final String TMP_SERIAL_FILE = ".tmpCPU.sr";

	public enum TestThreadNum {
		THREAD_1(1),
		THREAD_2(2),
		THREAD_4(4),
		THREAD_6(6),
		THREAD_8(8);
		
		private int threadNum = 0;
		
		private TestThreadNum(int num) {
			threadNum = num;
		}
		
		public int getThreadNum() {
			return threadNum;
		}
	}
	
	/**
	 * Marker interface that lets the Java and native test enums share one key type in result maps.
	 */
	public static interface TestType{}
	
	public enum TestJavaType implements TestType{
		FLOAT,
		MANDELBROT,
		BRANCH,
		STRING
	}
	
	public enum TestNativeType implements TestType{
		FLOAT,
		PI,
		MANDELBROT,
		BRANCH
	}
	
	public enum TestThirdPartyType implements TestType{
		GLBenchmark
	}

	public enum TestCommand {
		JAVA,
		NATIVE
	}
	
	/**
	 * Any command other than JAVA gets the native list, and names come in enum order, so JAVA
	 * gives FLOAT, MANDELBROT, BRANCH, STRING.
	 */
	public static List<String> getTypeNameArray(TestCommand command){
		List<TestType> typeList = new ArrayList<TestType>();
		List<String> retList = new ArrayList<String>();
		Iterator<TestType> iter;
		if(command.equals(TestCommand.JAVA)){
			typeList = Arrays.<TestType>asList(TestJavaType.values());
		} else {
			typeList = Arrays.<TestType>asList(TestNativeType.values());
		}
		for(iter = typeList.iterator(); iter.hasNext();){
			retList.add(iter.next().toString());
		}
		return retList;
	}
}
