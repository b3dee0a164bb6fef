/*
 * Runs a TCP server on a background thread that pairs each two accepted connections into a request
 * channel and a notification channel. startServer starts the client channel's notification thread
 * and, if no server thread exists, launches ServerSocketRunnable, which loops while
 * mServerSocketRunning is true. In each pass the first accepted socket goes to ServerChannel along
 * with this instance's UUID. The second goes to ClientChannel, which must pass WaitForConnection
 * before it receives the socket and sends a heartbeat. Encryption keys and host-message listeners
 * are forwarded to the channels, and notifications go out through the client channel;
 * stopServerSocket ends the loop, while stopServer tears down both channels.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class SocketManager
{
    private final static String TAG = "SocketManager";

    /**
     * Static, so it is shared by every instance; an empty string means no error. The server thread
     * clears it when it starts and after each successful client connection, and hasErrorNow tests
     * it.
     */
    public static String mGlobalSocketErrorCode = "";

    // to indicate what format is used for socket messaging
    public static int mPcSocketChannelVersion = 1;

    /**
     * Owns the listening socket. stop is called from other threads to close it, which makes a
     * blocked accept throw and so wakes the loop.
     */
    class ServerSocketRunnable implements Runnable
    {
        private ServerSocket mServerSocket;

        public void stop()
        {
            if (mServerSocket != null)
            {
                try
                {
                    Log.i(TAG, "ServerSocket is closed");
                    mServerSocket.close();
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
                mServerSocket = null;
            }
        }

        public void run()
        {
            Log.i(TAG, "ServerSocket thread is starting...");

            mGlobalSocketErrorCode = "";

            // ensure no channel
            mClientChannel.setSocket(null);
            Log.i(TAG, "ServerSocket client channel socket set to null");

            // accept two connections
            // 1. to receive data
            // 2. to send heartbeat
            while (mServerSocketRunning)
            {
                Socket socket;
                Log.i(TAG, "UUID = " + mUUID.toString());

                try
                {
                    // A new ServerSocket is opened on every pass, because the finally block below
                    // closes it after each pair of accepts or after any failure.
                    if (mServerSocket == null)
                    {
                        mServerSocket = new ServerSocket(mServerPortNumber);
                        mServerSocket.setReuseAddress(true);

                        Log.i(TAG, "ServerSocket is created, Server Port : " + mServerPortNumber);
                    }

                    Log.i(TAG, "ServerSocket ServerChannel is accepting");
                    // First connection of the pair becomes the request channel; accept blocks
                    // until a peer connects or until stop closes the socket.
                    socket = mServerSocket.accept();
                    Log.i(TAG, "ServerSocket ServerChannel is accepted. socket : " + socket);
                    if (socket != null)
                    {
                        socket.setKeepAlive(true);
                        mServerChannel.setUUID(mUUID);
                        mServerChannel.startSocketThread(socket);

                        Log.i(TAG, "ServerSocket ServerChannel was set to socket: " + socket);
                    }

                    Log.i(TAG, "ServerSocket ClientChannel is accepting");
                    // The second connection on the same listening socket becomes the notification
                    // channel. If WaitForConnection fails, the socket is not installed and the
                    // next pass waits for a new pair.
                    socket = mServerSocket.accept();
                    Log.i(TAG, "ServerSocket ClientChannel is accepted. socket : " + socket);
                    if (socket != null)
                    {
                        socket.setKeepAlive(true);
                        boolean bSuccess = mClientChannel.WaitForConnection(socket);
                        if (!bSuccess)
                        {
                            Log.e(TAG, "Error in connecting ClientSocket. Please retry");
                        }
                        else
                        {
                            mGlobalSocketErrorCode = "";
                            mClientChannel.setSocket(socket);
                            mClientChannel.sendHeartBeat();
                        }
                        Log.i(TAG, "ServerSocket ClientChannel was set to socket: " + socket);
                    }
                }

                catch (Exception e)
                {
                    // Any failure, including the exception accept throws when stop closes the
                    // socket, is only logged. The loop then checks mServerSocketRunning again, so
                    // closing the socket without clearing the flag makes the server listen again.
                    e.printStackTrace();
                    Log.w(TAG, "ServerSocket got exception :" + e.getMessage());
                }
                finally
                {
                    // Copied to a local because stop on another thread can set the field to null
                    // between the check and the close.
                    ServerSocket serverSocket = mServerSocket;
                    if (serverSocket != null)
                    {
                        try
                        {
                            serverSocket.close();
                            Log.i(TAG, "ServerSocket is closed.");
                        } catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                        mServerSocket = null;
                    }
                }
            }
            // Cleared so that a later startServer call can launch a new thread.
            mServerSocketThread = null;
            Log.i(TAG, "ServerSocket was finished");
        }
    }

    private ServerSocketRunnable mServerSocketRunnable = null;
    private Thread mServerSocketThread = null;

    private ServerChannel mServerChannel;
    private ClientChannel mClientChannel;

    private UUID mUUID;

    private int mServerPortNumber;
    /**
     * volatile so that the server thread sees a false written by stopServerSocket on another
     * thread.
     */
    private volatile boolean mServerSocketRunning;

    public SocketManager()
    {
        mServerSocketRunnable = new ServerSocketRunnable();
        mServerChannel = new ServerChannel();
        mClientChannel = new ClientChannel();
        // Made once per instance and given to the server channel on every accepted connection, so
        // it stays the same across reconnects.
        mUUID = UUID.randomUUID();
    }

    public boolean hasErrorNow()
    {
        return !mGlobalSocketErrorCode.contentEquals("");
    }

    public boolean setHostNotificationListener(String senderName, IHostNotificationListener notificationListener)
    {
        // Null or empty names are rejected here, before they reach the channel.
        if (senderName == null || senderName.isEmpty())
        {
            Log.e(TAG, "Invalid Parameter, setHostNotificationListener");
            return false;
        }

        if (mServerChannel != null)
        {
            return mServerChannel.setHostNotificationListener(senderName, notificationListener);
        }
        else
        {
            Log.e(TAG, "ServerChannel is null");
            return false;
        }
    }

    public boolean isEncKeySet()
    {
        return mClientChannel.isEncKeySet();
    }

    public void setEncKey(byte[] aesKey, byte[] aesIv)
    {
        // A null key leaves both channels unchanged. A non-null key and IV go to both channels, so
        // requests and notifications use the same key.
        if (null == aesKey)
        {
            return;
        }
        mClientChannel.setEncKey(aesKey, aesIv);
        mServerChannel.setEncKey(aesKey, aesIv);
    }

    public void startServer(int serverPort)
    {
        if (mServerChannel == null)
        {
            mServerChannel = new ServerChannel();
        }

        if (mClientChannel == null)
        {
            mClientChannel = new ClientChannel();
        }

        // Started on every call, even when the server thread already exists and the rest of the
        // call is ignored.
        mClientChannel.startNotificationThread();

        // Only one server thread runs at a time; while one exists, the port passed to a repeated
        // call is ignored.
        if (mServerSocketThread == null)
        {
            Log.i(TAG, "START_SOCKET_SERVER is starting with port = " + serverPort);
            mServerPortNumber = serverPort;

            mServerSocketRunning = true;
            mServerSocketThread = new Thread(mServerSocketRunnable);
            mServerSocketThread.start();
        }
        else
        {
            Log.w(TAG, "Ignored, Socker Server is already started with the port number " + mServerPortNumber);
        }
    }

    public void stopServerSocket()
    {
        // The flag is cleared before the socket is closed, so the exception from the interrupted
        // accept ends the loop instead of reopening the socket.
        mServerSocketRunning = false;

        if (mServerSocketRunnable != null)
        {
            mServerSocketRunnable.stop();
        }
    }

    public void stopServer()
    {
        Log.i(TAG, "Socket Server is stopping");

        // Destroys the channels but leaves the listening thread running; stopServerSocket is the
        // call that ends that thread.
        if (mServerChannel != null)
        {
            mServerChannel.destroy();
        }

        if (mClientChannel != null)
        {
            mClientChannel.destroy();
        }
    }

    public void restartSocketOnly()
    {
        // Closes the listening socket without clearing mServerSocketRunning. The loop catches the
        // accept failure, opens a new ServerSocket on the same port and waits for a fresh pair of
        // connections.
        if (mServerSocketRunnable != null)
        {
            mServerSocketRunnable.stop();
        }
    }

    public int sendNotification(String name, GDNotiBundle msg)
    {
        if (mClientChannel != null)
        {
            return mClientChannel.sendNotification(name, msg);
        }
        return 0;
    }
}
