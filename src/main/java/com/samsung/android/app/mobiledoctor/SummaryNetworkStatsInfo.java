/*
 * Pairs a date string with a byte total, printed as date and totalBytes.
 */
package com.samsung.android.app.mobiledoctor;

public class SummaryNetworkStatsInfo {
	
	public long totalBytes;
	public String date;
	
	@Override
	public String toString() {
		return "date=" + date + "," + "totalBytes=" + totalBytes;
	}  
}
