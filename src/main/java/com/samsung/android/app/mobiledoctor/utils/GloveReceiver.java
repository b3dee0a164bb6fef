/*
 * Keeps the last glove-mode state in static fields shared by the whole process.
 * registerBroadcastReceiver installs a single receiver that stores each broadcast value and
 * forwards it to the registering context. unregisterBroadcastReceiver removes that receiver so
 * that a later call can register again.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Follows the glove mode of the touch panel, announced by the ACTION_GLOVE_MODE broadcast with a
 * boolean extra "enable". A registered context that is an IGloverEventHandler is told each change.
 */
public class GloveReceiver {
    private static final String TAG = "GloveReceiver";
    public static final String ACTION_GLOVE_MODE = "com.samsung.android.app.mobiledoctor.action.GLOVE_MODE";
    /**
     * The state is false until the first broadcast arrives, and it keeps its last value after
     * unregistering.
     */
    private static boolean mEnable = false;
    private static BroadcastReceiver mReceiver = null;

    public interface IGloverEventHandler {
        void onGloveEnableChanged(boolean enable);
    }

    public static boolean getEnable() {
        return mEnable;
    }

    public static void registerBroadcastReceiver(final Context context) {
        // Only one receiver exists per process. A second call, even from another context, is
        // ignored, so only the first context receives callbacks.
        if (mReceiver != null)
            return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the extra counts as disabled.
                mEnable = intent.getBooleanExtra("enable", false);
                Log.i(TAG, "glove mode " + mEnable);
                if (context instanceof IGloverEventHandler)
                    ((IGloverEventHandler) context).onGloveEnableChanged(mEnable);
            }
        };
        // Exported, so broadcasts sent from other apps reach the receiver.
        context.registerReceiver(mReceiver, new IntentFilter(ACTION_GLOVE_MODE), Context.RECEIVER_EXPORTED);
    }

    public static void unregisterBroadcastReceiver(Context context) {
        if (mReceiver == null)
            return;
        // An unregister failure, such as when a different context than the registering one is
        // passed, is only logged. The field is cleared either way, so registration can run again.
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.i(TAG, "unregisterBroadcastReceiver : " + e.getMessage());
        }
        mReceiver = null;
    }
}
