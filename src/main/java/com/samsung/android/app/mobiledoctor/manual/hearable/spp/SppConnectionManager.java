/*
 * Manages one RFCOMM connection at a time on a worker thread. connect stops any earlier link; the
 * thread then opens the socket, publishes it under the manager's lock, reads in a loop and passes
 * each chunk to the model's parser. mThread marks which thread is current: stop clears it and
 * closes the socket, so an older thread's blocking read fails and its cleanup leaves shared state
 * alone. Outgoing messages go through the model's sender, which holds this manager, and end in
 * write.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.Constants;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday.FridaySppPacketParser;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday.FridaySppPacketSender;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn.PopcornSppPacketParser;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn.PopcornSppPacketSender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RFCOMM link to the buds. Received bytes go to the packet parser of the model's protocol (Friday
 * for the first Buds, Popcorn for the others), which posts the messages to the given handler; state
 * changes are posted as what 0 with the state in arg1 and written frames as what 2.
 */
public class SppConnectionManager {
    private static final String TAG = "GDBUDS_SppConnectionManager";

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private final ISppPacketParser mParser;
    private final ISppPacketSender mSender;
    private volatile int mState = STATE_NONE;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private Thread mThread;

    public SppConnectionManager(Handler handler, ModelName modelName) {
        mHandler = handler;
        // Only ModelName.Buds uses the Friday framing; every other model, null included, gets
        // Popcorn.
        if (modelName == ModelName.Buds) {
            mParser = new FridaySppPacketParser(handler);
            mSender = new FridaySppPacketSender(this);
        } else {
            mParser = new PopcornSppPacketParser(handler);
            mSender = new PopcornSppPacketSender(this);
        }
    }

    /**
     * Every call posts a message, even when the state does not change; stop avoids posting NONE
     * twice by checking first.
     */
    private synchronized void setState(int state) {
        Log.i(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void connect(final BluetoothDevice device) {
        Log.i(TAG, "connect to: " + device.getAddress());
        // Stopping first clears mThread, so a connect still running for an earlier device finds it
        // is no longer current.
        stop();
        setState(STATE_CONNECTING);
        mThread = new Thread("SppConnection") {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // Socket creation and connect run outside the lock because they block; a
                    // failure at any step jumps to the shared cleanup below.
                    socket = device.createRfcommSocketToServiceRecord(DeviceConfig.instance().Uuid);
                    socket.connect();
                    InputStream in = socket.getInputStream();
                    synchronized (SppConnectionManager.this) {
                        // If stop or another connect ran while this thread was connecting, the
                        // socket is not published; the exception sends this thread to cleanup,
                        // where its local socket is closed.
                        if (mThread != Thread.currentThread()) {
                            throw new IOException("connection no longer current");
                        }
                        mSocket = socket;
                        mOutStream = socket.getOutputStream();
                        setState(STATE_CONNECTED);
                    }
                    mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
                    byte[] buffer = new byte[1024];
                    int bytes;
                    // read returns -1 at end of stream and throws once the socket is closed, and
                    // either one ends the loop. The buffer is reused for the next read, so the
                    // parser has to take its bytes before it returns.
                    while ((bytes = in.read(buffer)) > 0) {
                        mParser.insertRawRecvData(buffer, bytes);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "connection failed or lost : " + e.getMessage());
                }
                synchronized (SppConnectionManager.this) {
                    // Only the current thread resets shared state, so a stale thread cannot close
                    // a newer connection's socket or report NONE over it.
                    if (mThread == Thread.currentThread()) {
                        closeSocket();
                        setState(STATE_NONE);
                    }
                }
                // The local socket is closed in every case, including a stale one that was never
                // stored in mSocket.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close() of socket failed", e);
                    }
                }
            }
        };
        mThread.start();
    }

    public synchronized void stop() {
        Log.i(TAG, "stop");
        // Clearing mThread before closing the socket marks the running thread as stale, so its
        // cleanup does not touch state.
        mThread = null;
        closeSocket();
        if (mState != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of socket failed", e);
            }
        }
        mSocket = null;
        mOutStream = null;
    }

    public synchronized void write(byte[] out) {
        // While not connected, writes are dropped with only a log line, and the caller gets no
        // failure.
        if (mState != STATE_CONNECTED || mOutStream == null) {
            Log.e(TAG, "write : not connected");
            return;
        }
        try {
            mOutStream.write(out);
            mOutStream.flush();
            mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
        }
    }

    public boolean sendSppMessage(RequestMsgInfo msgInfo) {
        // Returns false without sending when not connected. True means only that the sender was
        // called, since write handles its own errors.
        if (getState() != STATE_CONNECTED) {
            Log.e(TAG, "sendSppMessage : not connected");
            return false;
        }
        mSender.sendSppMessage(msgInfo);
        return true;
    }

    public boolean sendSppResponse(byte sppMsgId, byte[] data) {
        if (getState() != STATE_CONNECTED) {
            Log.e(TAG, "sendSppResponse : not connected");
            return false;
        }
        mSender.sendSppResponse(sppMsgId, data);
        return true;
    }
}
