/*
 * Sends text commands and files through the shared NetworkNode using stop-and-wait
 * acknowledgement. SendAndWait raises the waitForComplete flag, sends, and busy-polls until the
 * flag is cleared, resending after each timeout. fileSend first announces a file with
 * "FILESEND_<length>_<name>". It then sends the file as offset-prefixed chunks that
 * NetworkReceiver reassembles.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.PortUnreachableException;
import java.nio.channels.IllegalBlockingModeException;

public class NetworkSender {

	public static final String TAG = "acaran";



	/**
	 * Applies only to the String SendAndWait: after 40 retries, which is 41 sends in all, it
	 * returns false.
	 */
	public static final int SEND_TRY_COUNT = 40;

	/**
	 * The array is one byte longer than the encoded text, so the message goes out with a trailing
	 * zero byte; the default charset does the encoding.
	 */
	public boolean send(String data){

		try {
			byte[] bytes = data.getBytes();
			byte[] data_array = new byte[bytes.length+1];
			System.arraycopy(bytes, 0, data_array, 0, bytes.length);

			NetworkNode.getInstance().send(data_array);
			Log.i(TAG,"[Send]"+data);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean send(byte[] data_array){
		try{
			NetworkNode.getInstance().send(data_array);
		}catch (IOException e){
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Sends nothing and only waits; returns false if the flag is still set after two minutes
	 * (120000 ms).
	 */
	public boolean waitOnly() {


		NetworkNode.getInstance().setWaitForComplete(true);
		Log.i(TAG, "waitOnly");
		long startTime = System.currentTimeMillis();
		long waitTime;
		while(NetworkNode.getInstance().getWaitForComplete()){

			waitTime = System.currentTimeMillis() - startTime;
			if(waitTime>2*60*1000){
				Log.i(TAG, "waitOnly - timeOut");
				return false;
			}
		}
		return true;

	}

	public boolean SendAndWait(String msg){

		return SendAndWait(msg, NetworkNode.getInstance().getMiliSecDeadline());
	}

	public boolean SendAndWait(byte[] msg){

		return SendAndWait(msg, NetworkNode.getInstance().getMiliSecDeadline());
	}
	/**
	 * With the 500 ms default, a silent peer costs up to 41 sends and about 20 seconds of
	 * busy-waiting before this returns false. Because send(msg) catches its own IOException, a
	 * failed send looks the same as a timeout.
	 */
	public boolean SendAndWait(String msg, int timeOutMillis){

		try{

			NetworkNode.getInstance().setWaitForComplete(true);

			long startTime;
			long waitTime;
			int retry = 0;

			boolean isSucceed = false;
			boolean isTimeOut;

			while(!isSucceed){

				send(msg);

				isTimeOut = false;
				Log.i(TAG, "wait for complete " + timeOutMillis);
				startTime = System.currentTimeMillis();
				while(NetworkNode.getInstance().getWaitForComplete()){
					waitTime = System.currentTimeMillis() - startTime;
					if(waitTime>timeOutMillis){
						isTimeOut = true;
						break;
					}
				}

				if (isTimeOut) {
					retry++;
					Log.i(TAG, "SendAndWaitRetry : " + retry);
					if(retry > SEND_TRY_COUNT)
						return false;
				} else {
					isSucceed = true;
				}
			}

			Log.i(TAG, "wait done");

		}catch(SecurityException se){
			Log.i(TAG, "if a security manager exists and its checkMulticast or checkConnect method doesn't allow the send.");
			se.printStackTrace();
			return false;
		}catch(IllegalBlockingModeException ibme){
			Log.i(TAG, "if this socket has an associated channel, and the channel is in non-blocking mode.");
			ibme.printStackTrace();
			return false;
		}catch(IllegalArgumentException iae){
			Log.i(TAG, "if the socket is connected, and connected address and packet address differ.");
			iae.printStackTrace();
			return false;
		}catch(Exception e){
			Log.i(TAG, "other exceptions");
			e.printStackTrace();
			return false;

		}
		return true;
	}
	/**
	 * Runs the same loop for raw packets, with a limit of 10 retries (11 sends). Here an
	 * IOException from the node returns false at once instead of counting as a timeout.
	 */
	public boolean SendAndWait(byte[] data_array, int timeOutMillis){

		try{

			NetworkNode.getInstance().setWaitForComplete(true);

			long startTime;
			long waitTime;
			int retry = 0;

			boolean isSucceed = false;
			boolean isTimeOut;

			while(!isSucceed){

				NetworkNode.getInstance().send(data_array);

				isTimeOut = false;
				Log.i(TAG, "wait for complete" + timeOutMillis);
				startTime = System.currentTimeMillis();
				while(NetworkNode.getInstance().getWaitForComplete()){
					waitTime = System.currentTimeMillis() - startTime;
					if(waitTime>timeOutMillis){
						isTimeOut = true;
						break;
					}
				}

				if (isTimeOut) {
					retry++;
					Log.i(TAG, "SendAndWaitRetry : " + retry);
					if(retry > 10)
						return false;
				} else {
					isSucceed = true;
				}
			}

			Log.i(TAG, "wait done");

		}catch(SecurityException se){
			Log.i(TAG, "if a security manager exists and its checkMulticast or checkConnect method doesn't allow the send.");
			se.printStackTrace();
			return false;
		}catch(PortUnreachableException pue){
			Log.i(TAG, "may be thrown if the socket is connected to a currently unreachable destination. Note, there is no guarantee that the exception will be thrown.");
			pue.printStackTrace();
			return false;
		}catch(IllegalBlockingModeException ibme){
			Log.i(TAG, "if this socket has an associated channel, and the channel is in non-blocking mode.");
			ibme.printStackTrace();
			return false;
		}catch(IllegalArgumentException iae){
			Log.i(TAG, "if the socket is connected, and connected address and packet address differ.");
			iae.printStackTrace();
			return false;
		}catch(IOException ioe){
			Log.i(TAG, "if an I/O error occurs.");
			ioe.printStackTrace();
			return false;
		}catch(Exception e){
			Log.i(TAG, "other exceptions");
			e.printStackTrace();
			return false;

		}
		return true;
	}
	public boolean fileSend(String path){

		// 32772 - 4 = 32768 payload bytes, which leaves room for the 4-byte offset header in each
		// packet.
		final int bufSize = NetworkNode.getInstance().getFileBufferSize()-4;

		File file = new File(path);

		// The receiver needs the length and name before any data arrives. A missing file reports
		// length 0 and then fails to open below, which returns false.
		if(!SendAndWait("FILESEND_" + file.length()  + "_" + file.getName()))
			return false;

		try {

			int readLen = 0;
			int offset = 0;

			byte[] temp = new byte[bufSize];
			byte[] offset2 = null;
			byte[] copy  = null;


			try (FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis)) {

			Log.i(TAG,"start file send : " + path);

			// each packet is a 4 byte offset header followed by the data
			while((readLen = bis.read(temp, 0, bufSize)) != -1){

				Log.i(TAG, "offset:"+offset+"len:"+readLen);
				offset2 = encode(offset);
				copy = new byte[readLen+4];
				System.arraycopy(offset2, 0, copy, 0, 4);
				System.arraycopy(temp, 0, copy, 4, readLen);
				// For example, a 70000-byte file read in full chunks goes out as packets at
				// offsets 0, 32768 and 65536, carrying 32768, 32768 and 4464 bytes.
				offset = offset+readLen;
				if(!SendAndWait(copy))
					return false;
			}

			Log.i(TAG,"file send complete");


			return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	/**
	 * Big-endian split: 70000 becomes {0x00, 0x01, 0x11, 0x70}; each shift pair isolates one byte.
	 */
	public byte[] encode(int n){

		byte[] b = new byte[4];

		b[0] = (byte)(n >>> 24); //most significant byte
		b[1] = (byte)((n << 8) >>> 24);
		b[2] = (byte)((n << 16) >>> 24);
		b[3] = (byte)((n << 24) >>> 24); //least significant byte

		return b;
	}

	/**
	 * Android throws on network I/O from the main thread, so from the main looper the "Done" reply
	 * is sent on a new thread; elsewhere it is sent inline.
	 */
	public void sendProcessSignal(){

		if(Looper.myLooper() == Looper.getMainLooper()){
			new Thread(
					()->{send("Done");}
			).start();

		}
		else{

			send("Done");

		}

	}
}
