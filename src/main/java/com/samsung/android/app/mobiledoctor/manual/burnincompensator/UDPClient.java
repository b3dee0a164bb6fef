/*
 * Sends one greeting datagram to a set address and port, then listens on a background thread for
 * replies. A ClientInfo_Received reply sets a flag, a Done reply clears the wait-for-complete
 * state, and every reply goes to the listener. One shared instance is kept in mInstance:
 * getInstance creates it lazily and newInstance replaces it. Callers run init to set the
 * destination, message and listener before start; stop closes the socket and waits for the thread.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class UDPClient extends UDPNode {
    private static final String TAG = "jdoe";

    private UDPClient() {}

    public static UDPClient getInstance() {
        if(mInstance==null) {
            mInstance = new UDPClient();
        }

        return (UDPClient)mInstance;
    }

    /**
     * Replaces the shared instance, so later getInstance calls no longer see the previous one.
     */
    public static UDPClient newInstance() {
        mInstance = new UDPClient();

        return (UDPClient)mInstance;
    }

    Thread mThread;
    /**
     * Set true once the peer replies ClientInfo_Received; init resets it for each new session.
     */
    protected AtomicBoolean mConnectionReceived = new AtomicBoolean(false);
    byte[] mMsg;

    public void init(InetAddress address, int port, String msg, IReceiveListener listener) {
        mConnectionReceived.set(false);
        destinationAddress = address;
        destinationPort = port;
        mMsg = msg.getBytes();
        mReceiveListener = listener;
    }

    @Override
    public void start() {
        // A second start while the receive loop is running does nothing.
        if(isRunning.get())
            return;

        if(mThread!=null) {
            mThread = null;
        }

        isRunning.set(true);

        mThread = new Thread(() -> {
            try {
                // The local socket is bound to the same port number it sends to, so replies must
                // arrive on that port.
                mSocket = new DatagramSocket(destinationPort);

                DatagramPacket packet = new DatagramPacket(mMsg, mMsg.length, destinationAddress, destinationPort);
                mSocket.send(packet);
                Log.i(TAG, "connected(UDP)");

                byte[] buffer = new byte[8192];
                DatagramPacket dpReceive = new DatagramPacket(buffer, buffer.length);
                while (isRunning.get()) {
                    mSocket.receive(dpReceive);
                    // One 8192-byte buffer is reused for every reply, and longer datagrams are cut
                    // to that size; only the received length is decoded and then trimmed.
                    String rcvMsg = new String(dpReceive.getData(), 0, dpReceive.getLength()).trim();
                    Log.d(TAG, "[R]" + rcvMsg);
                    if(rcvMsg.startsWith("ClientInfo_Received")) {
                        mConnectionReceived.set(true);
                    } else if(rcvMsg.startsWith("Done")) {
                        setWaitForComplete(false);
                    }

                    if(mReceiveListener != null)
                        mReceiveListener.startAction(rcvMsg);
                }
            } catch (IOException e) {
                // Any IOException ends the loop, including the one receive throws when stop closes
                // the socket; finally then clears isRunning.
                e.printStackTrace();
                Log.i(TAG, "exception : " + e.toString());
            } finally {
                isRunning.set(false);
                if (mSocket != null) {
                    mSocket.close();
                    Log.e(TAG, "socket.close()");
                }
            }
        });
        mThread.start();
    }

    @Override
    public void stop() {
        // Clearing isRunning alone does not wake a blocked receive. Closing the socket does, and
        // join then waits for the thread to finish.
        isRunning.set(false);

        try {
            if(mSocket!=null) {
                mSocket.close();
                mSocket = null;
            }
            if(mThread!=null) {
                mThread.interrupt();
                mThread.join();
                mThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
