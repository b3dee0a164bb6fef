/*
 * Abstract transport that NetworkSender and NetworkReceiver share through one static instance;
 * getInstance returns null until a subclass assigns mInstance. It holds the send and receive
 * primitives, the acknowledgement flag that senders poll, and the name and size of the file being
 * received.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkNode {

	protected static NetworkNode mInstance;

	protected IReceiveListener mReceiveListener = null;

	/**
	 * Atomic so that a value set on one thread is seen by a thread spinning on it in
	 * NetworkSender.
	 */
	protected AtomicBoolean waitForComplete = new AtomicBoolean(false);

	public AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * 32772 bytes: a 32768-byte payload plus the 4-byte offset header.
	 */
	protected int maxFileBufferSize = 32*1024 + 4;//32K + 4 packet header(for offset)

	public int getFileBufferSize(){
		return  this.maxFileBufferSize;
	}

	protected int MSEC_DEADLINE = 500;


	protected NetworkNode() {
	}

	public static NetworkNode getInstance() {
		return mInstance;
	}

	public boolean getWaitForComplete() {
		return waitForComplete.get();
	}

	public void setWaitForComplete(boolean waitForComplete) {
		this.waitForComplete.set(waitForComplete);
	}

	public void setReceiveListener(IReceiveListener listener) {
		this.mReceiveListener = listener;
	}

	public int getMiliSecDeadline() {
		return this.MSEC_DEADLINE;
	}

	public String targetFolder = "";
	public String fileNameToWrite;
	public long fileSizeToWrite;


	public abstract void start();
	public abstract void stop();
	public abstract void send(byte[] dataArray) throws IOException;
	public abstract void send(byte[] dataArray, int timeOutMillis) throws IOException;
	public abstract int receive(byte[] dataArray) throws IOException;
}
