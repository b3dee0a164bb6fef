/*
 * Bound service that accepts loopback TCP connections and pushes queued string messages to the
 * most recently accepted socket. onBind starts two threads when given a "uniqueNum" extra.
 * ServerThread listens and replaces its socket field on every accept. MessageQueueThread polls
 * every 500 ms and sends the head of the queue while a socket exists and no send is running.
 * sendDataToPc only enqueues, and sendXmlBuffer frames each message with a six-byte header and
 * writes it in chunks. onDestroy stops polling, interrupts the listener and closes the server
 * socket.
 */
package com.samsung.android.app.mobiledoctor.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileDoctorSocketService extends Service {
    private static String TAG = "MobileDoctorSocketService";

    private ServerSocket serverSocket;
    public static int DEFAULT_SERVERPORT = 10002;
    /**
     * The port is static, so every instance shares it, and onBind rewrites it before the listener
     * binds.
     */
    public static int SERVERPORT = DEFAULT_SERVERPORT;

    /**
     * Static flag that stays true while sendXmlBuffer writes, so the poll loop waits rather than
     * starting a second send.
     */
    private static boolean mbIsRunnigState = false;
    /**
     * Upper bound on each chunk written to the socket, and therefore on the read buffer's size.
     */
    static final int MAX_BUFFER_SIZE = 32768;

    private final IBinder mBinder = new LocalBinder();

    ServerThread serverThread = null;
    MessageQueueThread messageQueueThread = null;

    private boolean mIsStopMessageQueue = false;
    /**
     * Synchronized because callers add messages from their own threads while the poll thread reads
     * and removes the head.
     */
    private List<MessageInfo> mMessageQueue = Collections.synchronizedList(new ArrayList<MessageInfo>());
    
    public class LocalBinder extends Binder {
    	/**
    	 * In-process clients receive the service object itself and call its public methods
    	 * directly.
    	 */
    	public MobileDoctorSocketService getService() {
            // Return this instance so clients can call public methods
            return MobileDoctorSocketService.this;
        }
    }

    public class MessageInfo {
    	/**
    	 * Must parse as an integer, because sendXmlBuffer packs it into the two-byte header.
    	 */
    	public String Index;
    	public String Data;

    	public MessageInfo(String index, String data) {
    		Index = index;
    		Data = data;
    	}
    }

    class MessageQueueThread extends Thread {

        public void run() {
    		Log.d(TAG, "MessageQueueThread.. start");

    		// onDestroy sets the stop flag, which the loop sees within about one 500 ms poll.
    		while (mIsStopMessageQueue == false) {
	    		if (serverThread.socket != null) {
		    		if (GetRunningState() == false) {
		    			if (mMessageQueue.size() > 0) {
		    				Log.d(TAG, "MessageQueueThread.. Send = " + mMessageQueue.get(0).Data);
		    				try {
								// The head is removed only after a successful send, so a message
								// whose write throws stays first and is retried on the next poll.
								sendXmlBuffer(mMessageQueue.get(0).Index, mMessageQueue.get(0).Data);
								mMessageQueue.remove(0);
							} catch (IOException e) {
								e.printStackTrace();
							}
		    			}
	    			}
	    		}

	    		try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}

    		Log.d(TAG, "MessageQueueThread.. end");
        }
    }

    class ServerThread extends Thread {
        public Socket socket = null;

        public void run() {
            try {
                // Binds to loopback only, with a backlog of 50. If binding fails the thread ends
                // with socket still null, and queued messages are never sent.
                serverSocket = new ServerSocket(SERVERPORT, 50, InetAddress.getLoopbackAddress());
                Log.d(TAG, "ServerThread.. SERVERPORT : " + SERVERPORT);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // onDestroy interrupts this thread and then closes serverSocket. The blocked accept
            // then throws, and the loop sees the interrupt and exits.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Each new connection replaces the previous one, and later sends go only to
                    // the newest client.
                    socket = serverSocket.accept();
                    Log.d(TAG, "ServerThread.. socket : " + socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");

        // Without the extra, no threads start. With uniqueNum 3, for example, the port becomes
        // 10005.
        if (intent.getExtra("uniqueNum") != null) {
            SERVERPORT = DEFAULT_SERVERPORT + intent
        			.getIntExtra("uniqueNum", 0);
            Log.i(TAG, "SERVERPORT = " + SERVERPORT);
            startServerThread();
        }

        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");

        super.onCreate();
    }

    /**
     * Clearing the queue here drops any messages queued before the threads start.
     */
    public void startServerThread(){
        serverThread = new ServerThread();
        serverThread.start();

        mMessageQueue.clear();
        mIsStopMessageQueue = false;
        messageQueueThread = new MessageQueueThread();
        messageQueueThread.start();
    	Log.i(TAG, "startServerThread()");
    }

    public static boolean GetRunningState()
    {
    	return mbIsRunnigState;
    }

    public static void SetRunningState(boolean bState)
    {
    	mbIsRunnigState = bState;
    }

    public boolean getSocketState(){
    	// Becomes true once any client has connected and stays true afterwards, because the field
    	// is never reset.
    	if(serverThread.socket != null){
    		return true;
    	}else{
    		return false;
    	}
    }

    public void sendDataToPc(String index, String strBuffer) {
    	Log.d(TAG, "sendDataToPc()" + " index = " + index + ", strBuffer = " + strBuffer);

    	if (mMessageQueue != null) {
    		Log.d(TAG, "Added message");
	    	mMessageQueue.add(new MessageInfo(index, strBuffer));
        }
    }

    /**
     * Payload length is the byte count from the platform default charset, not the string's
     * character count.
     */
    private void sendXmlBuffer(String index, String strBuffer) throws IOException{
        InputStream inputStream = new ByteArrayInputStream(strBuffer.getBytes());

        if (serverThread.socket != null) {
        	SetRunningState(true);
        	try {

        	OutputStream out_stream = null;

        	try {
				out_stream = serverThread.socket.getOutputStream();
			} catch (IOException e) {
				 e.printStackTrace();
			}

        	int bytesAvailable = inputStream.available();
            Log.d(TAG, "bytesAvailable..." + bytesAvailable + " idx = " + index);
            Log.d(TAG, "strBuffer = " + strBuffer);
            int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);

            byte[] buffer = new byte[bufferSize];
            // Header: 2-byte index followed by 4-byte payload length, little-endian
            byte[] fileInfo = {(byte) Integer.parseInt(index), (byte) (Integer.parseInt(index)>>8), (byte) bytesAvailable,	(byte) (bytesAvailable >> 8), (byte) (bytesAvailable >> 16),	(byte) (bytesAvailable >> 24)};
            out_stream.write(fileInfo);

            int bytesRead = inputStream.read(buffer, 0, bufferSize);
            // ByteArrayInputStream.available returns the bytes still unread, so each pass reads at
            // most 32768 of them and waits 10 ms before writing. A 40000-byte payload goes out as
            // 32768 bytes, then 7232.
            while (bytesRead > 0) {
                try{Thread.sleep(10);}catch(InterruptedException e) {e.printStackTrace();}
                out_stream.write(buffer, 0, bufferSize);
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }
            inputStream.close();
            out_stream.flush();

        	} finally {
            // Clearing the flag in finally lets the poll thread resume even when a write throws.
            SetRunningState(false);
        	}
        }
    }

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	// Only this flag stops MessageQueueThread, which is not interrupted here.
    	mIsStopMessageQueue = true;

        if(serverThread != null) {
        	Log.d(TAG, "serverThread.interrupt()");
            serverThread.interrupt();
        }

        try {
        	Log.d(TAG, "serverSocket.close()");
        	if (serverSocket != null) {
				serverSocket.close();
        	}
		} catch (IOException e) {}
    }
}
