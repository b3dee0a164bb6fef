package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Hands the Bluetooth broadcasts it is registered for to the handler of HearableManager
 * (MESSAGE_UPDATED_BLUETOOTH_RECEIVER, the Intent in obj).
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "GDBUDS_BluetoothReceiver";

    private static Handler mHandler = null;

    public static void registerHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive : " + intent.getAction());
        if (mHandler != null) {
            mHandler.obtainMessage(Constants.MESSAGE_UPDATED_BLUETOOTH_RECEIVER, intent).sendToTarget();
        }
    }
}
