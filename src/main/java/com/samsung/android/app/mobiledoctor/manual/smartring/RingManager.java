/*
 * Connects the app to a ring-side component entirely through broadcasts. Requests go out as
 * actions, carrying the command name in a "msg" extra. A receiver registered in the constructor
 * listens for the status and command response actions and fans each reply out to every registered
 * listener. Only the last requested command is tracked, so each reply is tagged with it, which
 * makes callers issue one command at a time. clear() sends SW_REBOOTING and then unregisters the
 * receiver.
 */
package com.samsung.android.app.mobiledoctor.manual.smartring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class RingManager {
    private static final String TAG = "GDRING_RingManager";

    final String RING_REQ_CMD = "com.samsung.android.app.mobiledoctor.RING_REQ_CMD";
    final String RING_RES_CMD = "com.samsung.android.app.mobiledoctor.RING_RES_CMD";

    final String RING_STATUS_REQ = "com.samsung.android.app.mobiledoctor.RING_BT_STATUS_REQ";
    final String RING_STATUS_RES = "com.samsung.android.app.mobiledoctor.RING_BT_STATUS_RES";

    /**
     * A set, so each listener is held once. Callback order across listeners is unspecified.
     */
    private final Set<IRingCmdListener> mRingCmdListener = new HashSet<IRingCmdListener>();

    Context mContext;
    /**
     * Overwritten by every requestCmd. A reply that arrives after a newer request is reported
     * under the newer command.
     */
    RingCmd mCurrentRequest;
    Boolean mIsReceiverRegistered;

    public RingManager(Context context) {

        mContext = context;
        mCurrentRequest = RingCmd.NONE;
        mRingCmdListener.clear();

        IntentFilter filter = new IntentFilter();
        filter.addAction(RING_STATUS_RES);
        filter.addAction(RING_RES_CMD);

        // Exported so broadcasts from other apps can be delivered.
        mContext.registerReceiver(ringBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        mIsReceiverRegistered = true;
    }

    public void registerRingListener(IRingCmdListener listener) {
        // The set would ignore a duplicate anyway; this check only adds the log line.
        if (mRingCmdListener.contains(listener)) {
            Log.i(TAG, "registerRingListener : already added, so skip, = " + listener.toString());
            return;
        } else {
            Log.i(TAG, "registerRingListener : added = " + listener.toString());
            mRingCmdListener.add(listener);
        }
    }

    public void unregisterRingListener(IRingCmdListener listener) {
        if (listener == null) {
            return;
        }

        if (mRingCmdListener.contains(listener)) {
            Log.i(TAG, "unregisterSppMessageListener : listener = " + listener.toString());
            mRingCmdListener.remove(listener);
        }
    }

    public void clear() {
        // The reboot request is broadcast before the receiver goes away, so any reply to it is not
        // received here.
        requestCmd(RingCmd.SW_REBOOTING);

        // The flag makes a second clear() skip the unregister call, which would otherwise fail for
        // a receiver already removed.
        if (mIsReceiverRegistered) {
            mContext.unregisterReceiver(ringBroadcastReceiver);
            mIsReceiverRegistered = false;
        }
    }

    public void requestRingStatus() {
        Log.i(TAG, "requestRingStatus()");
        Intent intent = new Intent(RING_STATUS_REQ);
        mContext.sendBroadcast(intent);
    }

    public void requestCmd(RingCmd cmd) {
        Log.i(TAG, "request - " + RING_REQ_CMD + ", " + cmd);

        // Recorded before sending so the reply, even a fast one, is matched to this command.
        mCurrentRequest = cmd;
        Intent intent = new Intent(RING_REQ_CMD);
        // The enum constant's name is the wire format of the command.
        intent.putExtra("msg", cmd.toString());

        mContext.sendBroadcast(intent);
    }

    private void sendRingStatusCallback(String msg) {
        for (IRingCmdListener listener : mRingCmdListener) {
            Log.i(TAG, "sendRingStatusCallback : listener:" + listener.toString());
            listener.onRingStatus(msg);
        }
    }

    private void sendRingCmdCallback(String msg) {
        for (IRingCmdListener listener : mRingCmdListener) {
            Log.i(TAG, "sendRingCmdCallback : listener:" + listener.toString() + ", mCurrentRequest:" + mCurrentRequest);
            listener.onRingCmdReceived(mCurrentRequest, msg);
        }
    }

    private final BroadcastReceiver ringBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg = intent.getStringExtra("msg");

            Log.i(TAG, "RingBroadcastReceiver : " + action);
            Log.i(TAG, "RingBroadcastReceiver : msg:" + msg);

            // Matching ignores case. Actions other than the two filtered ones are ignored, and the
            // msg extra may be null and is passed through as is.
            if (action.compareToIgnoreCase(RING_STATUS_RES) == 0) {
                sendRingStatusCallback(msg);
            } else if (action.compareToIgnoreCase(RING_RES_CMD) == 0) {
                sendRingCmdCallback(msg);
            }
        }
    };
}
