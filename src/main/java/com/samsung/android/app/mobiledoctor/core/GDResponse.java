package com.samsung.android.app.mobiledoctor.core;

/**
 * Result codes for channel responses.
 */
public class GDResponse {
	
	/**
	 * The operation failed.
	 */
	public static final int ERROR = -1;

	/**
	 * The operation succeeded.
	 */
	public static final int SUCCESS = 0;
}
