package com.samsung.android.app.mobiledoctor.core;

/**
 * DiagnosticsUnitAnno uses AUTO when DiagType is not given.
 */
public enum DiagType {
	/**
	 * Automatically test
	 */
	AUTO,
	/**
	 * Test with user prompt
	 */
	MANUAL
}
