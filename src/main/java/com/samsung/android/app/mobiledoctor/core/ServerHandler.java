/*
 * Dispatches requests arriving on a looper's message queue to listeners registered per sender
 * name. Other threads register listeners in a synchronized map. handleMessage runs on the looper
 * thread given to the constructor. For each normal request it casts the message object to
 * GDRequest, looks up the listener under the request's sender name, and hands it a GDHostMessage
 * built from the request's body, hint and binary data.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerHandler extends Handler {
    private static final String TAG = "ServerHandler";

    /**
     * Synchronized because registration and the lookup in handleMessage can run on different
     * threads. There is one listener per sender name, so registering again under the same name
     * replaces the earlier listener.
     */
    private Map<String, IHostNotificationListener> mHostNotificationListeners = Collections.synchronizedMap(new HashMap<>());

    public ServerHandler(Looper looper) {
        super(looper);
    }

    public boolean setHostNotificationListener(String senderName, IHostNotificationListener notificationListener) {
        if (senderName == null || senderName.isEmpty()) {
            Log.w(TAG, "Ignored to addHostNotificationListener. Invalid sender name");
        }
        try {
            mHostNotificationListeners.put(senderName, notificationListener);
        } catch (Exception e) {
            Log.e(TAG, "Error failed to add addHostNotificationListener name=" + senderName);
        }
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only REQUEST_TYPE_NORMAL is handled; a message with any other what value matches no case
        // and is dropped without logging.
        switch (msg.what) {
            case ServerChannel.REQUEST_TYPE_NORMAL:
                GDRequest request = (GDRequest) msg.obj;
                String senderName = request.mSendorName;
                IHostNotificationListener notificationListener = mHostNotificationListeners.get(senderName);
                if (notificationListener != null) {
                    GDHostMessage gdHostMessage = new GDHostMessage(request.mMessageBody, request.mHint, request.mBinaryData);
                    // Listener exceptions are caught here so that one failing listener does not
                    // escape handleMessage and stop the looper thread from processing later
                    // requests.
                    try {
                        Log.i(TAG, "handleMessage + request.id=" + request.getId() + " GdHostMessage=" + gdHostMessage.getWhat());
                        notificationListener.onHostMessageReceived(gdHostMessage);
                        Log.i(TAG, "handleMessage - request.id=" + request.getId() + " GdHostMessage=" + gdHostMessage.getWhat());
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage - request.id=" + request.getId() + " Ignored, exception while handling GdHostMessage=" + gdHostMessage.getWhat());
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "handleMessage - request.id=" + request.getId() + " Ignored, listener is not exist. senderName = " + senderName + " msg = " + request.mMessageBody);
                }
                break;

        }
    }
}
