/*
 * Totals the milliseconds spent between start and stop calls. start records the clock, stop adds
 * the interval to a running sum and clears the start, and the sum keeps growing across laps until
 * reset.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.os.SystemClock;
import android.util.Log;

public class GdLapTimer {

    private static final String TAG = "GdLapTimer";

    private long mStartTime;
    private long mLapTimeSum;

    public GdLapTimer() {
        reset();
        mLapTimeSum=0;
    }

    public void reset() {
        mStartTime = 0;
        mLapTimeSum = 0;
    }

    /**
     * Calling start again before stop restarts the interval, so the earlier part of that lap is
     * not counted.
     */
    public synchronized void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * A zero start time means no lap is running, so a stop without a start adds nothing.
     */
    public synchronized void stop() {
        if ( mStartTime == 0 ) {
            return;
        }

        long elapsedmsec = SystemClock.elapsedRealtime()-mStartTime;
        mLapTimeSum += elapsedmsec;
        Log.i(TAG,"stop laptimeSum="+mLapTimeSum);

        mStartTime = 0;
    }
    
    /**
     * Returns whole seconds, truncated, so 2999 ms gives 2. formatss gives the same number as
     * text.
     */
    public int getElapsedSeconds() {
        if ( mLapTimeSum <= 0){
            return 0 ;
        }
        return (int) (mLapTimeSum / 1000);
    }

    public String formatss() {
        return Integer.toString((int) (mLapTimeSum / 1000));
    }
}
