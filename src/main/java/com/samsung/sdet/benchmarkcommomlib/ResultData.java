/*
 * Collects benchmark timings for one command by test type and thread count, then turns them into
 * CSV rows of times and scores. addResult fills a TreeMap of InnerResultData. getStringListForCSV
 * walks the command's enum in order and scores each time against the standard and weight tables,
 * and getStringListForPrint reformats those rows for display. Running totals live in static
 * fields, so JAVA output followed by NATIVE output ends the NATIVE list with one combined total.
 */
package com.samsung.sdet.benchmarkcommomlib;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ResultData implements Serializable{
	private static final long serialVersionUID = 3289803580379211571L;
	private Constant.TestCommand command = null;
	/**
	 * Keyed by test type in enum declaration order; TreeMap compares keys with compareTo, so all
	 * keys in one map must come from a single enum class.
	 */
	private Map<Constant.TestType, InnerResultData> resultMap = null;
	/**
	 * These totals are static, so they are shared by every instance. JAVA output starts them
	 * again, so each JAVA value is counted once, and they are cleared only after NATIVE output.
	 */
	static long totalTime = 0;
	static long totalScore = 0;
	// STANDARD_TEST_VALUE is an array to get the overall score of each test.
	final int[][] STANDARD_TEST_VALUE = 
		{
			{23000, 23000, 23000, 23000, 23000},
			{21000, 21000, 21000, 21000, 21000},
			{5000, 5000, 5000, 5000, 5000},
			{8000, 8000, 8000, 8000, 8000},
			{14000, 14000, 14000, 14000, 14000},
			{1200, 1200, 1200, 1200, 1200},
			{47000, 47000, 47000, 47000, 47000},
			{1700, 1700, 1700, 1700, 1700},
			{45000, 45000, 45000, 45000, 45000},
			{31000, 31000, 31000, 31000, 31000},
		};
	final int STANDARD_WEIGHT = 1000;
	// Thread_weight is an array for scoring according to the weight of Thread scoring.
	final float[][] Thread_weight=
		{
			{1, 1, 1, 1, 1},
			{2, 2, 2, 2, 2},
			{0.5f, 0.5f, 0.25f, 0.25f, 0.25f},
			{0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
			{1, 1, 1, 1, 1},
			{0.15f, 0.15f, 0.15f, 0.15f, 0.15f},
			{0.6f, 0.8f, 1.6f, 1.6f, 1.6f},
			{1.4f, 2, 2.6f, 2.6f, 2.6f},
			{0.3f, 0.4f, 0.15f, 0.15f, 0.15f},
			{0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
		};

	public ResultData(Constant.TestCommand command) {
		this.command = command;
		resultMap = new TreeMap<Constant.TestType, InnerResultData>();
	}
	
	public Constant.TestCommand getMode() {
		return command;
	}

	/**
	 * The first value for a type creates its InnerResultData, and a later value for the same type
	 * and thread count replaces the earlier one.
	 */
	public void addResult(Constant.TestType type,
			Constant.TestThreadNum threadNum, long value) {
		if (resultMap.get(type) == null) {
			resultMap.put(type, new InnerResultData(threadNum, Long.valueOf(value)));
		} else {
			InnerResultData innerData = resultMap.get(type);
			innerData.addResultInnerData(threadNum, Long.valueOf(value));
		}
	}
	
	/**
	 * Throws NullPointerException if the type has no result, and returns null if the type exists
	 * but that thread count does not.
	 */
	public Long getResult(Constant.TestType type, Constant.TestThreadNum threadNum){
		return resultMap.get(type).getValue(threadNum);
	}
	
	public Set<Constant.TestType> getTypesOfResult(){
		return resultMap.keySet();
	}
	
	public Set<Constant.TestThreadNum> getThreadNumsOfResult(Constant.TestType type){
		return resultMap.get(type).getThreadNumsOfResult();
	}
	
	public boolean hasResult(Constant.TestType type){
		return resultMap.containsKey(type);
	}
	
	public boolean hasResult(){
		return !resultMap.isEmpty();
	}

	public String toString() {
		return "[command : " + command + "] " + resultMap.toString();
	}
	
	/**
	 * Reformats each CSV row: "JAVA,FLOAT,1000ms,600ms" becomes "[JAVA>FLOAT]\t1000ms, 600ms, "
	 * with a trailing separator, and "Total Result,500ms" becomes "Total Result\t500ms, ".
	 */
	public List<String> getStringListForPrint(){
		List<String> csvStrList = getStringListForCSV();
		List<String> retStrList = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		for(Iterator<String> iter = csvStrList.iterator(); iter.hasNext();){
			String[] tmpStrArray = iter.next().split(",");
			
			if(tmpStrArray.length > 2){
				builder.append("[").append(tmpStrArray[0]).append(">").append(tmpStrArray[1]).append("]\t");
				builder.append(getResultForPrint(tmpStrArray, 2, tmpStrArray.length, ", "));
				retStrList.add(builder.toString());
				builder.setLength(0);
			} else if(tmpStrArray.length == 2){
				builder.append(tmpStrArray[0]).append("\t").append(tmpStrArray[1]).append(", ");
				retStrList.add(builder.toString());
				builder.setLength(0);
			} else {
				retStrList.add(iter.next());
			}
		}
		return retStrList;
	}
	
	/**
	 * Appends the delimiter after every element, including the last, over the half-open range from
	 * start to end.
	 */
	private String getResultForPrint(String[] tmpStrArray, int start, int end, String delimiter){
		StringBuilder builder = new StringBuilder();
		for(int i = start; i < end; i++){
			builder.append(tmpStrArray[i]).append(delimiter);
		}
		return builder.toString();
	}

	/**
	 * Rows come out in the command's enum order rather than map order, and types with no result
	 * are skipped; each type yields a time row followed by a score row.
	 */
	public List<String> getStringListForCSV(){
		Util _util = Util.getInstance();
		if (this.command.equals(Constant.TestCommand.JAVA)){
			totalTime = 0;
			totalScore = 0;
		}
		
		List<String> retStrList = new ArrayList<String>();
		Iterator<Constant.TestType> typesIter = null;
		if(command.equals(Constant.TestCommand.JAVA)){
			typesIter = (Arrays.<Constant.TestType>asList(Constant.TestJavaType.values())).iterator();
		} else if(command.equals(Constant.TestCommand.NATIVE)){
			typesIter = (Arrays.<Constant.TestType>asList(Constant.TestNativeType.values())).iterator();
		}
		String tmpThreadResultTime = null;
		String tmpThreadResult = null;
		while(typesIter.hasNext()){
			Constant.TestType tmpType = typesIter.next();
			if(this.hasResult(tmpType)){
				for(Iterator<Constant.TestThreadNum> threadNumsIter = this.getThreadNumsOfResult(tmpType).iterator(); 
						threadNumsIter.hasNext();){
					Constant.TestThreadNum tmpThreadNum = threadNumsIter.next();
					Long tmpResult = this.getResult(tmpType, tmpThreadNum);
					// i picks a row of STANDARD_TEST_VALUE and Thread_weight, 0 to 4 for JAVA
					// types and 5 to 9 for native ones, matched by enum name. j picks the column
					// for 1, 2, 4, 6 or 8 threads, so native PI on 4 threads gives i=7, j=2.
					int i=-1, j=-1;
					// Implementation for Java and Native Test is different.
					// Set the value for calculation according to the environment(Java, Native) & 
					// type.
					if (this.command.equals(Constant.TestCommand.JAVA)){
						if (tmpType.toString().equals("INT")){
							i = 0;
						} else if (tmpType.toString().equals("FLOAT")){
							i = 1;
						} else if (tmpType.toString().equals("MANDELBROT")){
							i = 2;
						} else if (tmpType.toString().equals("BRANCH")){
							i = 3;
						} else if (tmpType.toString().equals("STRING")){
							i = 4;
						}
					} else if (this.command.equals(Constant.TestCommand.NATIVE)){
						if (tmpType.toString().equals("INT")){
							i = 5;
						} else if (tmpType.toString().equals("FLOAT")){
							i = 6;
						} else if (tmpType.toString().equals("PI")){
							i = 7;
						} else if (tmpType.toString().equals("MANDELBROT")){
							i = 8;
						} else if (tmpType.toString().equals("BRANCH")){
							i = 9;
						}
					}
					if (tmpThreadNum.getThreadNum()==8) j=4;
					if (tmpThreadNum.getThreadNum()==6) j=3;
					if (tmpThreadNum.getThreadNum()==4) j=2;
					if (tmpThreadNum.getThreadNum()==2) j=1;
					if (tmpThreadNum.getThreadNum()==1) j=0;
					Log.v("SDETBench CPU_Start Cal: ", i+ ", " + j);

					// join skips the leading null, so a first time of 1000 gives "1000" and a
					// second of 600 gives "1000ms,600"; the "ms" added after the loop completes
					// "1000ms,600ms".
					tmpThreadResultTime = _util.join("ms,", tmpThreadResultTime, tmpResult);
					// The raw time is added before tmpResult is replaced by its score.
					totalTime = totalTime + tmpResult;
					// The score is weight times standard value times 1000, divided by the time in
					// float and truncated to int. JAVA FLOAT on one thread taking 1000 gives 2 *
					// 21000 * 1000 / 1000 = 42000, and a time of 0 divides to infinity, which the
					// int cast turns into Integer.MAX_VALUE.
					tmpResult = (long) (int) ((Thread_weight[i][j]*STANDARD_TEST_VALUE[i][j]*1000)/(tmpResult));
					totalScore = totalScore + tmpResult;
					tmpThreadResult = _util.join(",", tmpThreadResult, tmpResult);
				}
				Log.v("SDETBench CPU_Result: ", ""+ tmpThreadResult);
				
				tmpThreadResultTime = tmpThreadResultTime + "ms";
				// Time row first, then score row, each prefixed with the command and the type.
				retStrList.add(_util.join(",", command, tmpType, tmpThreadResultTime));
				retStrList.add(_util.join(",", command, tmpType, tmpThreadResult));
				// Cleared so that the next type's rows start without this type's values.
				tmpThreadResultTime = null;
				tmpThreadResult = null;
			}
		}
		// Two rows follow: total time with an ms suffix, then total score.
		if (this.command.equals(Constant.TestCommand.NATIVE)){
			//Add the overall scores to the results.
			retStrList.add(_util.join(",", "Total Result", totalTime +"ms"));		
			retStrList.add(_util.join(",", "Total Result", totalScore));		
			totalScore = 0;
			totalTime = 0;
		}
		return retStrList;
	}
	
	/**
	 * Maps each thread count to its value in TestThreadNum declaration order, so output columns
	 * run 1, 2, 4, 6, 8 threads whatever the insertion order.
	 */
	public class InnerResultData implements Serializable{
		private static final long serialVersionUID = 6603517669580731300L;
		private Map<Constant.TestThreadNum, Long> innerResultMap = null;
		
		public InnerResultData(Constant.TestThreadNum threadNum, Long value){
			if(innerResultMap == null){
				innerResultMap = new TreeMap<Constant.TestThreadNum, Long>();
			}
			addResultInnerData(threadNum, value);
		}
		
		public void addResultInnerData(Constant.TestThreadNum threadNum, Long value) {
			innerResultMap.put(threadNum, value);
		}
		
		public Long getValue(Constant.TestThreadNum threadNum){
			return innerResultMap.get(threadNum);
		}
		
		public Set<Constant.TestThreadNum> getThreadNumsOfResult(){
			return innerResultMap.keySet();
		}
		
		public String toString() {
			return innerResultMap.toString();
		}
	}
}
