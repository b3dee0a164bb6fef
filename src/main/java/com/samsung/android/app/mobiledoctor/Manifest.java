/*
 * Permission name strings, each a public constant grouped under a nested class so code can refer
 * to them by name.
 */
package com.samsung.android.app.mobiledoctor;

public final class Manifest {
    public static final class permission {
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
        public static final String MAPS_RECEIVE = "com.samsung.android.app.mobiledoctor.permission.MAPS_RECEIVE";
        public static final String RECEIVE_TEST_RESULTS = "com.samsung.benchmarks.permission.RECEIVE_TEST_RESULTS";
    }
}
