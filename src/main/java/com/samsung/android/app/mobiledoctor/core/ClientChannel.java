/*
 * Sends length-prefixed notification messages over a caller-supplied socket and reads one
 * length-prefixed JSON reply, and also queues outgoing notifications onto a background handler
 * thread. callSync is the synchronous path: it checks the socket, picks callSyncV1 or callSyncV2
 * from SocketManager's channel version, and both write through the little-endian int and
 * byte-array helpers. sendNotification and sendHeartBeat only work after startNotificationThread
 * has created mNotificationHandler; destroy clears it again. Each non-null socket given to
 * setSocket is remembered so destroy can close them on a separate thread.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ClientChannel {
	private final String TAG = "ClientChannel";
	private Socket mSocket;
	private NotificationThread mNotificationThread;
	/**
	 * Held for a whole request and its reply, so two callers sharing a socket cannot interleave
	 * frames.
	 */
	private Object mCallSyncLock = new Object();
	private NotificationHandler mNotificationHandler;
	/**
	 * Key and IV handed to SocketMessageFormat2 for each outgoing message; both stay null until
	 * setEncKey receives a non-null key.
	 */
	private byte[] mEncKey = null, mIv = null;
	/**
	 * Upper bound of 50,000,000, applied to the JSON character count sent and to the reply length
	 * accepted.
	 */
	private final int SOCKET_BUFFER_LIMIT = 50000000;
	/**
	 * Every socket set so far, kept so releaseSockets can close earlier ones as well as the
	 * current one.
	 */
	private Queue<Socket> mAllSockets = new LinkedList<Socket>();
	
	public void setEncKey(byte[] encKey, byte[] iv) {
		// A null key is ignored, so a key that is already set stays in place.
		if (encKey == null) {
			return;
		}
		Log.i(TAG, "encKey was set");
		mEncKey = encKey;
		mIv = iv;
	}
	
	public boolean isEncKeySet() {
		if (mEncKey == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Writes the binary section: an entry count, then for each entry the key length, key bytes in
	 * the default charset, data length and data. Example: {"a": 3 bytes} becomes count 1, length
	 * 1, 'a', length 3, then the three bytes.
	 */
	private void callSyncWriteBinaryData(BufferedOutputStream os, Map<String, byte[]> binaryData) throws Exception {
		// A null map is still sent as a count of 0, so the reader always finds the count field.
		if (binaryData == null) {
			callSyncWriteInt(os, 0);
			return;
		}
		/* NUMBER OF BINARY DATA */
		int size = binaryData.size();
		callSyncWriteInt(os, size);
		if (size < 1)
			return;
		for (Map.Entry<String, byte[]> binData : binaryData.entrySet()) {
			/* BINARY DATA KEY */
			byte[] key = binData.getKey().getBytes();
			callSyncWriteInt(os, key.length);
			callSyncWriteByteArray(os, key);
			/* BINARY DATA */
			byte[] data = binData.getValue();
			callSyncWriteInt(os, data.length);
			callSyncWriteByteArray(os, data);
		}
	}
	
	/**
	 * Frame order is packed JSON length and bytes, the binary section, then a blocking read of the
	 * reply. Returns -1 only when the JSON cannot be built or is too long; I/O failures propagate
	 * to callSync.
	 */
	private int callSyncV2(Socket sock, GDNotification noti, GDNotificationResponse resp) throws Exception {
		BufferedOutputStream os = new BufferedOutputStream(sock.getOutputStream());

		// 1. JSON
		String json = null;
		try {
			json = noti.toJsonString();
		} catch (Exception e) {
			Log.e(TAG, "v2ClientChannel error to make json string noti.id=" + noti.getId());
			Log.e(TAG, e.getMessage());
			return -1;
		}
		if (json == null) {
			Log.e(TAG, "v2ClientChannel error to make json string null. noti.id=" + noti.getId());
			return -1;
		}
		// The limit is checked on the JSON character count before packing, not on the packed byte
		// length.
		int totalMsgLength = json.length();
		if (totalMsgLength > SOCKET_BUFFER_LIMIT) {
			Log.e(TAG, "v2ClientChannel error length is too long noti.id=" + noti.getId());
			return -1;
		} else {
			byte[] mbyte = new SocketMessageFormat2(mEncKey, mIv).packFormat2(json).getBytes();
			callSyncWriteInt(os, mbyte.length);
			callSyncWriteByteArray(os, mbyte);
		}
		// 2. BINARY
		callSyncWriteBinaryData(os, noti.getBinaryData());
		
		// 3. RESPONSE
		BufferedInputStream is = new BufferedInputStream(sock.getInputStream());
		int jsonLength = 0;
		jsonLength = callSyncReadInt(is);
		// A reply length of 0 or less, or at or above the limit, is only logged; the method still
		// returns 0 and resp stays unparsed.
		if ((jsonLength > 0) && (jsonLength < SOCKET_BUFFER_LIMIT)) {
			byte[] buf = callSyncReadByteArray(is, jsonLength);
			resp.parse(new String(buf));
		}else {
			Log.e(TAG, "v2Error, ClientChannel data size is not valid data size =" + jsonLength);
		}
		return 0;
	}
	
	private void callSyncWriteByteArray(BufferedOutputStream os, byte[] data) throws Exception {
		os.write(data);
		os.flush();
	}
	
	/**
	 * Writes the value as 4 bytes, least significant first: 258 becomes 0x02, 0x01, 0x00, 0x00.
	 * Each write is flushed at once.
	 */
	private void callSyncWriteInt(BufferedOutputStream os, int intValue) throws Exception {
		byte[] intbyte = new byte[4];
		intbyte[0] = (byte) (intValue & 0xFF);
		intbyte[1] = (byte) ((intValue >> 8) & 0xFF);
		intbyte[2] = (byte) ((intValue >> 16) & 0xFF);
		intbyte[3] = (byte) ((intValue >> 24) & 0xFF);
		os.write(intbyte);
		os.flush();
	}
	
	/**
	 * Rebuilds the 4 little-endian bytes, looping because read may return fewer bytes than asked;
	 * 0x02, 0x01, 0, 0 yields 258.
	 */
	private int callSyncReadInt(BufferedInputStream is) throws Exception {
		byte[] size = new byte[4];
		for (int count = 0; count != 4;)
			count += is.read(size, count, 4 - count);
		return ((size[3] & 0xFF) << 24) + ((size[2] & 0xFF) << 16) + ((size[1] & 0xFF) << 8) + (size[0] & 0xFF);
	}
	
	/**
	 * Loops until exactly readLength bytes are in buf, since one read can return a partial chunk.
	 */
	private byte[] callSyncReadByteArray(BufferedInputStream is, int readLength) throws Exception {
		byte[] buf = new byte[readLength];
		for(int count = 0;count != readLength;) {
			count += is.read(buf, count, readLength - count);
		}
		return buf;
	}
	
	/**
	 * Same frame as callSyncV2 but without the binary section, so binary data on the notification
	 * is not sent.
	 */
	private int callSyncV1(Socket sock, GDNotification noti, GDNotificationResponse resp) throws Exception {
		BufferedOutputStream os = new BufferedOutputStream(sock.getOutputStream());

		// 1. JSON
		String json = null;
		try {
			json = noti.toJsonString();
		} catch (Exception e) {
			Log.e(TAG, "v1ClientChannel error to make json string noti.id=" + noti.getId());
			Log.e(TAG, e.getMessage());
			return -1;
		}
		if (json == null) {
			Log.e(TAG, "v1ClientChannel error to make json string null. noti.id=" + noti.getId());
			return -1;
		}
		int totalMsgLength = json.length();
		if (totalMsgLength > SOCKET_BUFFER_LIMIT) {
			Log.e(TAG, "v1ClientChannel error length is too long noti.id=" + noti.getId());
			return -1;
		} else {
			byte[] mbyte = new SocketMessageFormat2(mEncKey, mIv).packFormat2(json).getBytes();
			callSyncWriteInt(os, mbyte.length);
			callSyncWriteByteArray(os, mbyte);
		}
		
		// 2. RESPONSE
		BufferedInputStream is = new BufferedInputStream(sock.getInputStream());
		int jsonLength = 0;
		jsonLength = callSyncReadInt(is);
		if ((jsonLength > 0) && (jsonLength < SOCKET_BUFFER_LIMIT)) {
			byte[] buf = callSyncReadByteArray(is, jsonLength);
			resp.parse(new String(buf));
		}else {
			Log.e(TAG, "v1Error, ClientChannel data size is not valid data size =" + jsonLength);
		}
		return 0;
	}
	
	/**
	 * Returns 0 on success and -1 on bad arguments, an unusable socket, a JSON failure or any
	 * exception.
	 */
	public int callSync(Socket socket, GDNotification noti, GDNotificationResponse resp) {
		if ((noti == null) || (resp == null))  {
			Log.e(TAG, "CallSync Invalid paramter");
			return -1;
		}
		
		int result = 0;
		synchronized (mCallSyncLock) {
			if (socket == null)
				return -1;
			if (!socket.isConnected() ) {
				Log.e(TAG, "ClientSocket is not connected");
				return -1;
			}
			if (socket.isClosed() ) {
				Log.e(TAG, "ClientSocket is closed");
				return -1;
			}
			try {				
				// Only version 2 sends binary data; every other value uses the v1 frame.
				if (SocketManager.mPcSocketChannelVersion == 2) {
					result = callSyncV2(socket, noti, resp);
				} else {
					result = callSyncV1(socket, noti, resp);
				}
				if (result != 0)
					return result;
			} catch (Exception e) {
				Log.e(TAG, "ClientChannel CallSync got Exception:"+e.getMessage()+" socket:"+socket+" noti.id="+noti.getId());
				// Records the failure in SocketManager's shared error code before returning -1.
				SocketManager.mGlobalSocketErrorCode = "ClientChannelCallSyncError";
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Blocks for up to about 500 ms until the new thread has built its handler; calling again
	 * while the thread exists does nothing.
	 */
	public void startNotificationThread() {
		if (mNotificationThread == null) {
			mNotificationThread = new NotificationThread();
			// The handler is cleared before the thread starts so that only the handler created by
			// this thread's onLooperPrepared ends the wait.
			mNotificationHandler = null;
			mNotificationThread.start();
			waitForStartingHandler();
		} else {
			Log.i(TAG, "notification thread is already started");
		}
	}
	
	private class NotificationThread extends HandlerThread {
		public NotificationThread() {
			super("NotificationThread");
		}
		
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			
			mNotificationHandler = new NotificationHandler(getLooper());
			mNotificationHandler.setChannel(ClientChannel.this);
		}
	}
	
	/**
	 * Polls every 5 ms up to 100 times, about 500 ms. If the handler is still null it only logs,
	 * and later sends fail on the null handler.
	 */
	private void waitForStartingHandler() {
		int cnt = 100;
		while(cnt > 0) {
			 if (mNotificationHandler != null)
				 break;
			 else {
				 cnt--;
				 try { Thread.sleep(5); } catch (Exception e) {}
			 }
		}
		if (mNotificationHandler == null)
			Log.e(TAG, "TODO, failed to start ServerHandlerThread : handle this case ... ");
	}
	
	/**
	 * Closes the sockets on a new thread so the caller does not block on close, leaving
	 * exceptSocket open; nulling the field hands the queue to the runnable alone.
	 */
	private synchronized void releaseSockets(Socket exceptSocket) {
		new Thread(new SocketReleaseRunnable(mAllSockets, exceptSocket)).start();
		mAllSockets = null;
	}
	
	/**
	 * When connection is closed, use this method to destroy()
	 */
	public void destroy() {
		Log.i(TAG, "ClientChannel destory");
		/* release notification thread (stop looping and stop handling notifiactions ..*/
		if (mNotificationThread != null) {
			Log.i(TAG, "ClientChannel NotificationThread quit");
			// quit stops the looper, so queued messages, including a delayed heartbeat, are
			// dropped.
			mNotificationThread.quit();
			mNotificationThread = null;
			mNotificationHandler = null;
		}

		// Passing null as the exception closes every recorded socket.
		releaseSockets(null);
	}
	
	public synchronized Socket getSocket() {
		return mSocket;
	}
	
	public synchronized void setSocket(Socket socket) {
		// A null socket clears the current one without being recorded.
		if (socket != null) {
			mAllSockets.add(socket);
		}
		mSocket = socket;
		Log.i(TAG, "ClientChannel socket was allocated.");
	}
	
	/**
	 * Queues one heartbeat for about 5 seconds later; what a heartbeat does is up to the handler.
	 * Throws when the notification thread has not been started.
	 */
	public void sendHeartBeat() throws Exception {
		if (mNotificationHandler == null) {
			Log.e(TAG, "Heartbeat: Failed to send the heartbeat message, Notification Handler is null");
			throw new Exception("Failed to send the heartbeat message, Notification Handler is null");
		}
		Message msg = mNotificationHandler.obtainMessage();
		GDNotification noti = new GDNotification();
		noti.setSenderName("Core");
		noti.setReceiverName("Core");
		noti.setMessage("Heartbeat");
		msg.obj = noti;
		msg.what = GDNotification.NOTI_TYPE_HEART_BEAT;
		mNotificationHandler.sendMessageDelayed(msg, 4999L);
	}
	
	public int sendNotification(String receiverName, GDNotiBundle msgToSend) {
		String json = msgToSend.toJsonString();
		if (mNotificationHandler != null) {
			Message msg = mNotificationHandler.obtainMessage();
			GDNotification notification = new GDNotification();
			notification.setReceiverName(receiverName);
			notification.setMessage(json);
			notification.setHint(msgToSend.getHint());
			notification.setBinaryData(msgToSend.getBinaryBundle());
			msg.obj = notification;
			msg.what = GDNotification.NOTI_TYPE_NORMAL_MESSAGE;
			// Priority messages go to the head of the queue and are handled before normal ones
			// queued earlier.
			if (msgToSend.isPriority()) {
				mNotificationHandler.sendMessageAtFrontOfQueue(msg);
			} else {
				mNotificationHandler.sendMessage(msg);
			}
			Log.i(TAG, "ClientChannel sendNotification enqueued noti.id="+notification.getId()+" msg="+json);
			return 0;
		}
		Log.e(TAG, "ClientChannel sendNotification handler is null");
		return -1;
	}
	
	/**
	 * Blocks until one byte arrives; returns true only if it is 0xEF, and false on end of stream,
	 * any other byte or any exception.
	 */
	public boolean WaitForConnection(Socket sock) {
		if (sock == null)
			return false;
		try {
			BufferedInputStream is = new BufferedInputStream(sock.getInputStream());
			int readSize = 1;
			byte[] buf = new byte[readSize];
			for (int readCnt = 0; readCnt < readSize;) {
				int size = is.read(buf, readCnt, readSize - readCnt);
				if (size == -1) {
					Log.w(TAG, "InputStream error read size, returned");
					return false;
				}
				readCnt += size;
				Log.i(TAG, "read " + readCnt + " bytes");
			}
			if (Byte.compare(buf[0], (byte) 0xEF) == 0)
				return true;
			Log.e(TAG, "Received data error");
		} catch (Exception e) {
			Log.e(TAG, "Exception waiting for connection");
		}
		return false;
	}

	/**
	 * Runs on its own thread, removing each queued socket and closing it unless it is the same
	 * object as mExceptSocket.
	 */
	private class SocketReleaseRunnable implements Runnable {
		private Socket mExceptSocket;
		private Queue<Socket> mSockets;

		public SocketReleaseRunnable(Queue<Socket> items, Socket socket) {
			mSockets = items;
			mExceptSocket = socket;
		}
		@Override
		public void run() {
			try {
				while (!mSockets.isEmpty()) {
					Socket sock = mSockets.remove();
					if (sock != mExceptSocket)
						sock.close();
				}
			} catch (Exception ignored) {}
			mSockets = null;
			mExceptSocket = null;
		}
	}
}
