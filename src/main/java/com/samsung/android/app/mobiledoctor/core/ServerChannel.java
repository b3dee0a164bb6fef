/*
 * Serves requests from a PC over sockets, with one reader thread per socket. Each thread first
 * sends a single 0xEE byte, then loops reading a little-endian 4-byte length and a JSON request,
 * plus a binary block when the PC channel version is 2. Heartbeat, identity, UUID and version
 * requests are answered inline. All other requests are posted to a ServerHandler on its own
 * HandlerThread, and the reply only confirms the enqueue. Each reply goes back with the same
 * length prefix. The static mLastSocket lets only the most recently started socket keep being
 * served.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class ServerChannel {
	private static final String TAG = "ServerChannel";	
	public static final int REQUEST_TYPE_NORMAL = 1;	
	/**
	 * Upper bound of 50,000,000 bytes for any length prefix. A JSON body or binary item at or
	 * above it is rejected.
	 */
	private final int SOCKET_BUFFER_LIMIT = 50*1000*1000;
	private UUID mUUID;
		
	private ServerHandlerThread 
	mRequestHandlerThread = null;

	private volatile ServerHandler mRequestHandler = null;
	private Vector<ServerChannelRunnable> mRunnables;	

	private byte [] mEncKey = null;
	private byte [] mIv = null;

	/**
	 * Static, so every ServerChannel shares it. A reader thread whose socket no longer equals it
	 * closes that socket and exits.
	 */
	private volatile static Socket mLastSocket = null;

	/**
	 * The handler thread must start before the wait, because only its onLooperPrepared creates
	 * mRequestHandler. Resetting the static version to 1 makes sockets use V1 framing until a
	 * GetAppServerChannelVersion request raises it.
	 */
	public ServerChannel() {
		mRequestHandlerThread = new ServerHandlerThread();
		mRequestHandler = null;
		mRequestHandlerThread.start();

		waitForSettingServerHandler();

		mRunnables = new Vector<ServerChannelRunnable>();

		// Start with the basic channel version (1) until the PC reports a higher one.
		SocketManager.mPcSocketChannelVersion = 1;
	}
	
	public void setUUID(UUID uuid) {
		mUUID = uuid;
	}

	/**
	 * Returns false for a null or empty WHAT, or when the handler thread never produced a handler.
	 */
	public boolean setHostNotificationListener(String messageWhat, IHostNotificationListener listener) {
		if (messageWhat == null || messageWhat.isEmpty()) {
			return false;
		}

		if (mRequestHandler != null) {
			return mRequestHandler.setHostNotificationListener(messageWhat, listener);			
		} else {
			Log.e(TAG, "Server Handler is null");
		}
		return false;
	}
	
	/**
	 * A null key is ignored and the previous key and IV stay. The IV is stored as given, even when
	 * null.
	 */
	public void setEncKey(byte [] enc, byte [] iv) {
		if (enc == null) {
			return;
		} else {
			Log.i(TAG, "encKey was set");
			mEncKey = enc;
			mIv = iv;
		}
	}

	/**
	 * Polls every 10 ms up to 1000 times, so the constructor blocks for roughly 10 seconds at
	 * most. On timeout the handler stays null.
	 */
	private void waitForSettingServerHandler() {
		int sleepCount = 1000;
		while (sleepCount > 0 && mRequestHandler == null) {
			try {
				sleepCount--;
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		if (mRequestHandler == null) {
			Log.e(TAG, "TODO, failed to start ServerHandlerThread : handle this case ... ");
		}
	}

	/**
	 * Sync requests are answered by message body. Heartbeat appends the global socket error code,
	 * WhoAreYou returns "GDApp", and GetAppUUID returns mUUID, so setUUID must run first. Any
	 * other sync body gets SUCCESS with an empty message.
	 */
	private GDRequestResponse handleMessage(GDRequest request) throws Exception {
		GDRequestResponse response = new GDRequestResponse(GDResponse.SUCCESS);
		if (request.isSync()) {
			if (request.mMessageBody.contentEquals("Heartbeat")) {
				response.setResultMessage("Heartbeat" + SocketManager.mGlobalSocketErrorCode);
			} else if (request.mMessageBody.contentEquals("WhoAreYou")) {
				response.setResultMessage("GDApp");
			} else if (request.mMessageBody.contentEquals("GetAppServerChannelVersion") == false
					&& request.mMessageBody.contentEquals("GetAppUUID")) {
				response.setResultMessage(mUUID.toString());
			} else if (request.mMessageBody.contentEquals("GetAppServerChannelVersion")) {
				// A hint of 0 or 1 leaves the stored version alone. A hint of 2 switches
				// readRequest to V2 framing from the next read. A hint of 3 is stored, but
				// readRequest uses V2 only for exactly 2.
				if (request.mHint > 1)
				{
					SocketManager.mPcSocketChannelVersion = request.mHint;
					Log.i(TAG, "PcSocketChannelVersion=" + SocketManager.mPcSocketChannelVersion);
				}

				/* 
				 * Hint 2: this app supports channel version 2,
				 * which carries binary data after the JSON message
				 */
				response.setHint(2);
			}
		} else {
			// Throwing ends the socket's read loop, which then closes the socket.
			if (mRequestHandler == null) {
				response.setResultMessage("handler is null");
				throw new Exception("handler is null");
			}
			Message message = mRequestHandler.obtainMessage();
			message.obj = request;
			message.what = REQUEST_TYPE_NORMAL;
			// Either way, "success" only means the request was enqueued, not that it was handled.
			if (request.isPriority()) {
				mRequestHandler.sendMessageAtFrontOfQueue(message);
			} else {
				mRequestHandler.sendMessage(message);
			}			
			response.setResultMessage("success");
			Log.i(TAG,"ServerChannel sendMessage enqueued request.id="+request.getId()+" message = "+request.mMessageBody);
		}

		// Heartbeat requests are not logged.
		if (!request.mMessageBody.contentEquals("Heartbeat")) {
			// ToJsonString runs here only for logging, and if it throws, the read loop treats that
			// like any other error.
			Log.i(TAG, "ServerChannel request.id=" + request.getId() + " response=" + response.ToJsonString());
		}
		return response;
	}

	/**
	 * Closing each socket unblocks its thread's pending read so its loop can end.
	 */
	public void destroy() {		
		for (ServerChannelRunnable runnable : mRunnables) {
			runnable.setStop();
		}
		mRunnables.clear();
	}

	private class ServerHandlerThread extends HandlerThread {

		public ServerHandlerThread() {
			super("ServerHandlerThread");
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Runs on the new thread once its looper exists. This assignment is what the
			// constructor polls for.
			mRequestHandler = new ServerHandler(getLooper());
		}
	}

	class ServerChannelRunnable implements Runnable {
		public boolean mStopRunnable = false;
		private volatile Socket mSocket;

		public ServerChannelRunnable(Socket socket) {
			mSocket = socket;
		}

		/**
		 * Shutting down and closing the socket makes a blocked read fail, so run() exits even
		 * while it is waiting for data.
		 */
		public void setStop() {
			Log.i(TAG, "setStop true");
			mStopRunnable = true;
			if (mSocket != null) {
				try {
					Log.i(TAG, "socket is closed. socket = "+mSocket);
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Unlike the JSON body, a size of 0 is accepted here and yields an empty array.
		 */
		private byte [] readRequestReadBytes( BufferedInputStream is ) throws Exception {
			int size = readRequestReadInt(is);
			if( size < 0 || size >= SOCKET_BUFFER_LIMIT ) {
				Log.e(TAG, "Error, ServerChannel binary data size is not valid data size ="+size);
				throw new SocketException("Socket Read Error. Binary data size is not valid.");
			}
			return readRequestReadBuffer(is, size );
		}
		
		/**
		 * 
		 * Reads exactly four bytes and returns them as a little-endian int.
		 * This is a blocking call; a plain read may return fewer bytes than requested.
		 * 
		 * @param is
		 * @return int value
		 */
		private int 
		readRequestReadInt( BufferedInputStream is ) throws Exception {
			// A single read may return fewer than four bytes, so the loop reads until all four
			// arrive. For example, bytes 2C 01 00 00 decode to 0x012C = 300.
			int left = Integer.SIZE/Byte.SIZE;
			byte [] data = new byte[left];
			int offset = 0;
			while( left != 0 ) {
				int read = is.read(data, offset, left);
				if( read == -1 ) {
					Log.w(TAG, "InputStream error read size, returned");
					throw new SocketException("Socket Read Error. Remote socket maybe got error or closed.");
				}
				left -= read;
				offset += read;
			}			
			return (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 |
					(data[1] & 0xff) << 8 | (data[0] & 0xff);
		}
		private byte [] 
				readRequestReadBuffer( BufferedInputStream is, int size ) throws Exception {
			int left = size;
			byte [] data = new byte[left];
			int offset = 0;
			while( left != 0 ) {
				int read = is.read(data, offset, left);
				if( read == -1 ) {
					Log.w(TAG, "InputStream error read size, returned");
					throw new SocketException("Socket Read Error. Remote socket maybe got error or closed.");
				}
				left -= read;
				offset += read;
			}			
			return data;
		}
		
		/**
		 * The block is a count, then a length-prefixed key and a length-prefixed value for each
		 * item. A count below 1 returns null, and a repeated key keeps its last value. Keys use
		 * the platform default charset.
		 */
		private Map<String, byte []> readRequestReadBinaryData( BufferedInputStream is ) throws Exception {
			int numberOfBinaryData = readRequestReadInt(is);
			if( numberOfBinaryData < 1) {
				return null;
			}
			
			Map<String, byte []> binaryDataMap = new HashMap<String, byte []>();
			
			for (int i = 0; i < numberOfBinaryData; i++) {
				String key = new String( readRequestReadBytes(is) );
				byte[] data = readRequestReadBytes(is);
				binaryDataMap.put(key, data);
				Log.i(TAG, "binaryData keyName=" + key + " byteSize=" + data.length);
			}						
			return binaryDataMap;
		}
		
		/**
		 * The binary block is consumed right after the JSON bytes, so the next length read starts
		 * at the next request.
		 */
		private GDRequest readRequestV2( BufferedInputStream is ) throws Exception {
			byte [] data = null;
			int size = readRequestReadInt(is);
			GDRequest request = null;
			
			// An invalid size returns null without reading further, and the read loop then closes
			// the socket.
			if( size <= 0 || size >= SOCKET_BUFFER_LIMIT ) {
				Log.e(TAG, "Error, ServerChannel data size is not valid data size ="+size);
				return null;
			}

			data = readRequestReadBuffer(is, size);
			
			String jsonString = new String(data);
			Map<String, byte []> binaryData = readRequestReadBinaryData(is);
			request = new GDRequest();
			request.parse(jsonString);	// convert JSON string to GDRequest object
			request.mBinaryData = binaryData;
			return request;
		}
		private GDRequest readRequestV1( BufferedInputStream is ) throws Exception {
			byte [] data = null;
			int size = readRequestReadInt(is);
			GDRequest request = null;
			
			if( size <= 0 || size >= SOCKET_BUFFER_LIMIT ) {
				Log.e(TAG, "Error, ServerChannel data size is not valid data size ="+size);
				return null;
			}

			data = readRequestReadBuffer(is, size);			
			String jsonString = new String(data);

			request = new GDRequest();
			request.parse(jsonString);
			return request;
		}
		
		
		/**
		 * The version is static and shared, so one socket's version exchange changes the framing
		 * for every socket.
		 */
		private GDRequest readRequest( BufferedInputStream is ) throws Exception {
			if( SocketManager.mPcSocketChannelVersion == 2) {
				return readRequestV2(is);
			} else {
				return readRequestV1(is);
			}
		}

		/**
		 * Mirrors readRequestReadInt, sending the encoded byte count low byte first. For example,
		 * 300 becomes 2C 01 00 00.
		 */
		private void writeRequestResponse( BufferedOutputStream os, GDRequestResponse response ) throws Exception {
			byte[] data = response.ToJsonString().getBytes();
			int size = data.length;
			os.write(new byte[] { 
					(byte) (size & 0xff),
					(byte) ((size >> 8) & 0xff),
					(byte) ((size >> 16) & 0xff),
					(byte) ((size >> 24) & 0xff) });
			os.flush();		
			os.write(data);
			os.flush();
		}
		
		@Override
		public void run() {
			Log.i(TAG, "ServerChannel is starting... ");
			Socket skt = mSocket;

			if (skt == null) {
				Log.e(TAG, "Socket is null.");
				return;
			}

			BufferedInputStream is;
			BufferedOutputStream os;

			try {
				is = new BufferedInputStream(skt.getInputStream());
				os = new BufferedOutputStream(skt.getOutputStream());					
			} catch (Exception e) {
				Log.e(TAG, "Fail to get reader and writer Exception");
				e.printStackTrace();
				return ;
			} 

			// Sent once, 100 ms after the streams open and before any request is read. If the
			// write fails, the socket is closed and the thread ends.
			try {
				// Send the 0xEE start byte to the peer.
				Thread.sleep(100);
				os.write(new byte[] { (byte) 0xEE}, 0, 1);
				os.flush();
			} catch (Exception ex) {
				Log.e(TAG, "Fail to write 0xEE");
				try {
					skt.close();
				} catch (Exception e) {
				}
				return;
			}

			Log.i(TAG, "ServerChannel socket verified socket=" + skt);
			while (!mStopRunnable) {
				try {					
					// Checked before each read, so an older thread blocked in read notices a newer
					// socket only after that read returns or fails.
					if (skt != mLastSocket) {
						if (skt != null) {
							try {
								skt.shutdownOutput();
								skt.shutdownInput();
								skt.close();
							} catch (Exception e) {
								// do nothing
							}
							skt = null;
						}

						Log.i(TAG, "socket closed and end this thread... socket = " + skt);
						break;
					}
					
					// success case
					GDRequest request = readRequest(is);
					if( request != null ) {
						GDRequestResponse response = handleMessage(request);
						if( response != null ) {
							writeRequestResponse(os, response);	
						}
					}
					
					// Null means the size prefix was invalid, and the connection is dropped rather
					// than resynchronized.
					if (request == null) {
						Log.i(TAG, "error socket exception.. socket = " + skt);
						try {
							skt.close();
						} catch (Exception ex) {
						}
						break;
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.w(TAG, "ServerChannel got exception: "+e.getMessage());
					if (skt != null) {
						Log.i(TAG, "error socket exception. socket = " + skt);
						try {
							skt.shutdownOutput();
							skt.shutdownInput();
							skt.close();
						} catch (Exception ex) {
						}
					}
					break;
				}
			}
			Log.i(TAG, "ServerChannel was finished");
		} 
	}

	/**
	 * mLastSocket is set before the thread starts, so the new runnable passes its first check
	 * while older runnables stop at their next one. The runnable is added to the list only after
	 * the thread starts.
	 */
	public void startSocketThread(Socket socket) {
		mLastSocket = socket;
		ServerChannelRunnable runnable = new ServerChannelRunnable(socket);
		new Thread(runnable).start();
		mRunnables.add(runnable);
	}
}
