/*
 * Six ascending constants 10000 apart, from ORDER_FIRST to ORDER_END, leaving room for values in
 * between such as ORDER_NORMAL + 100.
 */
package com.samsung.android.app.mobiledoctor.core;

/**
 * Define order of diagnostics units
 */
public class DiagOrder {
	public static final int ORDER_FIRST = 10000;
	public static final int ORDER_HEAD = 20000;
	public static final int ORDER_ABS = 30000;
	public static final int ORDER_NORMAL = 40000;
	public static final int ORDER_TAIL = 50000;
	public static final int ORDER_END = 60000;
}
