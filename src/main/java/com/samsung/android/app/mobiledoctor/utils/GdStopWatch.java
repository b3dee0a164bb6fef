/*
 * Measures elapsed time with SystemClock.elapsedRealtime: start() records a base, and stop()
 * stores and returns the difference in milliseconds for formatmmss().
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.os.SystemClock;

public class GdStopWatch {
    private long mStartTime = 0L;
    private long mDiff = 0L;

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    public long stop() {
        mDiff = SystemClock.elapsedRealtime() - mStartTime;
        return mDiff;
    }

    /**
     * Uses the value saved by the last stop(), with seconds not zero-padded, so 125000 ms gives
     * "2.5"; before any stop() it gives "0.0".
     */
    public String formatmmss() {
        int sec = (int) (mDiff / 1000);
        int min = sec / 60;
        sec = sec % 60;
        return String.format("%d.%d", min, sec);
    }
}
