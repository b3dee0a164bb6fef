package com.samsung.android.app.mobiledoctor.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class NotificationHandler extends Handler {

	private final static String TAG = "NotificationHandler";

	private ClientChannel mChannel;

	public NotificationHandler(Looper looper) {
		super(looper);	
	}
	
	public void setChannel(ClientChannel channel) {
		mChannel = channel;
	}
	
	private void handleHeartbeatMessage(Message msg) {
		if (null != mChannel) {
			GDNotification notification = (GDNotification)msg.obj;
			GDNotificationResponse outResponse = new GDNotificationResponse();
			int ret = mChannel.callSync(mChannel.getSocket(), notification, outResponse);

			/*
			 * Check the communication was successful.
			 * Once the communication is verified,
			 * Send Heart beat to update the status. 
			 */
			if( ret == 0 
				&& outResponse.getResult() == 0 
				&& notification.getMessage().contentEquals(outResponse.getResultMessage())) {
				Log.i(TAG, "Heartbeat client channel is alive");
				try {
					// update the heart beat.
					mChannel.sendHeartBeat();
				} catch (Exception e) {
					// Record the failure in the global socket error code.
					SocketManager.mGlobalSocketErrorCode = "HeartbeatNeverGetHere";
					Log.e(TAG, "Heartbeat Never Get here!");
				}
			} else {
				SocketManager.mGlobalSocketErrorCode = "ErrorDetectedInClientChannel";
				Log.e(TAG, "Heartbeat Detected an error, Host will try to reconnect soon");					
			}       	
		} else {
			Log.e(TAG, "Heartbeat message ignored. mChannel is null");
		}			
	}

	/**
	 * 
	 * @param msg
	 * @return true when it the message delivered successfully. 
	 */
	private boolean handleMessageDefault(Message msg) {
		if (null != mChannel) {
			GDNotification notification = (GDNotification)msg.obj;
			GDNotificationResponse outResponse = new GDNotificationResponse();

			int ret = mChannel.callSync(mChannel.getSocket(), notification, outResponse);

			// check the communication is successful.
			if( ret == 0 && outResponse.getResult() == 0 ) {
				return true;
			}
		} else {
			Log.w(TAG, "Failed to handle the message, ClientChannel is null. ");
		}
		return false;
	}

	@Override
	public void handleMessage(Message msg) {
		if (null == msg) {
			Log.e(TAG, "NotificationHandler handleMessage msg is null");
			return;
		}

		super.handleMessage(msg);
		if (msg.what == GDNotification.NOTI_TYPE_HEART_BEAT) {
			handleHeartbeatMessage(msg);	
		} else {
			if( false == handleMessageDefault(msg)) {
				/*
				 * If delivery failed, put the message back
				 * at the front of the queue to retry it.
				 */
				Message retryMessage = obtainMessage();
				retryMessage.copyFrom(msg);
				if( false == sendMessageAtFrontOfQueue(retryMessage)) {
					Log.e(TAG, "Error for sending message again to the handler");
				}
				
				// wait briefly before the retry
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
		}			
	}
}
