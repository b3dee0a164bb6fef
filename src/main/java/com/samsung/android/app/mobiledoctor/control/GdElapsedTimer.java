/*
 * Measures time since construction or the last reset, using SystemClock.elapsedRealtime, which
 * keeps counting through deep sleep.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.os.SystemClock;

public class GdElapsedTimer {

    private long mStartTime;

    public GdElapsedTimer() {
        reset();
    }

    public void reset() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns only the seconds within the current minute: 125 s elapsed gives 5.
     */
    public int getElapsedSeconds(){
        long elapsedmsec = SystemClock.elapsedRealtime() - mStartTime;
        return (int) (elapsedmsec / 1000)%60;
    }

    /**
     * Compares whole elapsed seconds after truncation, so 2.9 s does not reach a limit of 3.
     */
    public boolean isTimeOver(long overtimesecond){
        
        if ( (SystemClock.elapsedRealtime() - mStartTime) / 1000 >= overtimesecond ) {
            return true;
        }
        return false;
    }
}
