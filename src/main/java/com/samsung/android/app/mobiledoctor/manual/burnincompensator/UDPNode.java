/*
 * Shared UDP transport for NetworkNode subclasses. It holds the datagram socket and destination
 * and builds send and receive on them, while start and stop, which must open and close mSocket,
 * are left to subclasses.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class UDPNode extends NetworkNode {
    private static final String TAG = "jdoe";
    protected DatagramSocket mSocket;
    protected int destinationPort = 0;
    protected InetAddress destinationAddress;

    protected UDPNode() {}

    /**
     * The cast throws ClassCastException if the shared instance is a different NetworkNode type.
     */
    public static UDPNode getInstance() {
        return (UDPNode)mInstance;
    }

    @Override
    public void send(byte[] buffer) throws IOException {
        Log.i(TAG, "buf.length:"+buffer.length+" / destinationAddress:"+destinationAddress+" / destinationPort:"+destinationPort);
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, destinationAddress, destinationPort);
        // mSocket must already be open, as a subclass's start makes it. The packet goes to
        // whatever destination the subclass last set.
        mSocket.send(packet);
    }

    @Override
    public void send(byte[] buffer, int length) throws IOException {
        Log.i(TAG, "buf.length:"+length+" / destinationAddress:"+destinationAddress+" / destinationPort:"+destinationPort);
        DatagramPacket packet = new DatagramPacket(buffer, length, destinationAddress, destinationPort);
        mSocket.send(packet);
    }

    @Override
    public int receive(byte[] buffer) throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // Blocks until a datagram arrives. Bytes beyond buffer.length are dropped, and the return
        // value is the number actually stored.
        mSocket.receive(packet);

        return packet.getLength();
    }

    @Override
    public abstract void start();
    @Override
    public abstract void stop();
}
