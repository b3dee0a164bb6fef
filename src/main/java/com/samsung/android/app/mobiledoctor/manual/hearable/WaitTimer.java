package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.os.Handler;

/**
 * Posts one timeout message to the given handler: what, with the value in obj, after delay ms.
 */
public class WaitTimer {
    private final Handler mHandler;
    private int mWhat = -1;

    public WaitTimer(Handler handler) {
        mHandler = handler;
    }

    public void start(int what, long value, int delay) {
        reset();
        mWhat = what;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, value), delay);
    }

    public void reset() {
        if (mWhat != -1) {
            mHandler.removeMessages(mWhat);
        }
    }
}
