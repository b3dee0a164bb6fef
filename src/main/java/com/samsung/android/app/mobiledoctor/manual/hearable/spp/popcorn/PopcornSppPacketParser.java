/*
 * Reassembles raw SPP byte chunks into framed packets and hands each packet to an Android Handler
 * according to its message ID. insertRawRecvData queues the incoming bytes in mRxBuffer, then runs
 * runThread on the caller's own thread. runThread drains that buffer byte by byte into a
 * PopcornSppPacketFormatVerifier, which collects one frame between SOM and EOM. Each valid frame
 * passes through postParsedPacket and recvPacket into rxQ, and processPacket empties rxQ, turning
 * most recognized IDs into Handler messages that carry the payload. The partly built frame and
 * mPreRxByte persist between calls, so a frame split across several reads is joined.
 * insertRawRecvData, runThread and postParsedPacket all hold this object's monitor, so one chunk
 * is parsed and dispatched before another chunk is accepted.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn;

import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.Constants;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageId;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppPacketParser;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * One instance holds a single in-progress frame and a single rx buffer, so feeding two byte
 * streams into the same parser would mix their frames.
 */
public class PopcornSppPacketParser implements ISppPacketParser{

	private static final String TAG = "GDBUDS_PopcornSppPacketParser";
    /**
     * obtainMessage is called on this without a null check, so the constructor must receive a
     * non-null Handler before any forwarded ID arrives.
     */
    private Handler mHandler = null; // Popcorn Handler

    /* notifying recv packet mechanism */
    Queue rxQ = new LinkedList();


    private Thread mCollectingThread;
    /**
     * FIFO of bytes waiting to be parsed; insertRawRecvData fills it and runThread drains it, with
     * each offer and poll done inside RXBUFFER_LOCK.
     */
    private Queue<Byte> mRxBuffer = new LinkedList<>();
	private Object RXBUFFER_LOCK = new Object();
	/**
	 * Last byte consumed by runThread, kept across calls so that a SOM opening a new chunk is
	 * still recognized when the previous chunk ended in EOM; it is null only before the first
	 * byte.
	 */
	private Byte mPreRxByte = null;

    public PopcornSppPacketParser(Handler in_handler) {
		mHandler = in_handler;
	}

	/**
	 * Holds the frame being assembled; it is reset after each completed frame, on overflow, on a
	 * full buffer, or when a new SOM starts a frame.
	 */
	private PopcornSppPacketFormatVerifier parsedMessage =
			new PopcornSppPacketFormatVerifier(); //onlySppParsing

	//STEP 1 : 1개의 ReadBuffer로 읽어온 PACKET RawData
	//STEP 2 : rawData를 InnerQueue에 전달한다. ---> 1차 parsing:SOMEOM체크
	//: 2차 parsing : realPacketParsing ; PacketIDentification(SPP_PKT/Who/DN_DATA)
	/*save bytes to the inner queue*/

	/** Returns 1 on success, -1 on invalid params */
	@Override
	public int insertRawRecvData(byte[] buf, int len) {
		// The whole append-and-parse step runs under this object's monitor, so two reader threads
		// cannot interleave their bytes or their parse passes.
		synchronized (this) {
			// Only buf[0] to buf[len-1] are read, so len must not exceed buf.length.
			if(buf == null ||len < 1 || mRxBuffer == null){
				if (DeviceConfig.instance().LOGGING_RX_PARSING) Log.e(TAG, ">> insertRawRecvData() : invalid params. ("+buf+"/"+len+"/"+mRxBuffer+")");
				return -1;
			}
			if (DeviceConfig.instance().LOGGING_RX_PARSING)  Log.i(TAG,">> insertRawRecvData(). len("+ len+ ")");
			if (DeviceConfig.instance().LOGGING_RX_PARSING) Log.i(TAG, ">> insertRawRecvData(). buf("+ ByteUtil.byteBufferToString(buf,len) + ")");

			if (mRxBuffer != null) {
				int i = 0;
				while (i < len) {
					synchronized (RXBUFFER_LOCK) {
						mRxBuffer.offer(buf[i]); // 버퍼에 바이트 저장 //다른 thread가 동시접근하므로 lock.
					}
					i++;
				}
				// Parsing happens right away on the caller's thread rather than on a separate
				// collector thread.
				runThread();/*run : common parsing routine*/
			}
			return 1;
		}
	}

	/**
	 * Returns -1 only for a null packet; otherwise recvPacket queues and dispatches the packet
	 * before this returns 1.
	 */
	private synchronized int postParsedPacket(PopcornSppPacket packet){
		if(packet == null){
			Log.e(TAG, ">> postParsedPacket() : invalid params. (" + packet +")");
			return -1;
		}
		recvPacket(packet);

		return 1;
	}

	/*RX 버퍼가 비거나 수신 중인 패킷 길이가 한계를 넘으면 종료한다*/
	private synchronized void runThread() {
		if(mRxBuffer != null) {
			PopcornSppPacket packet;
			// Seeded from mPreRxByte so the SOM check below also works for a frame that begins at
			// the start of a new chunk.
			Byte pre_rx_byte = mPreRxByte;
			for (; ; ) {
				Byte rx_byte = null;
				// 버퍼에서 바이트 하나 가져옴
				// 버퍼가 비어 있으면 'null' 반환
				try {
					// isEmpty is checked outside RXBUFFER_LOCK, but poll still returns null if the
					// queue has emptied in the meantime, and that ends the loop.
					if (!mRxBuffer.isEmpty()) {
						synchronized (RXBUFFER_LOCK) {
							rx_byte = mRxBuffer.poll();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				/*버퍼가 비엇으면 종료. */
				if (rx_byte == null) {
					// Both the normal path and the interrupted path leave the loop, so an empty
					// buffer ends this parse pass after a pause of about 1 ms.
					try {
						Thread.sleep(1);
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}

				if (DeviceConfig.instance().LOGGING_RX_PARSING)
					Log.i(TAG, "isTimeToInsertEOM()>>  parsedMessage(" + parsedMessage.isTimeToInsertEOM() + ")");

				//PacketFirstStep Parsing(SOM/EOM)
				/* SOM을 받았고 이전 바이트가 없거나 EOM이면 새 패킷 시작 */
				if ((rx_byte == DeviceConfig.SOM)
						&& (pre_rx_byte == null || (pre_rx_byte != null && pre_rx_byte == DeviceConfig.EOM))) {
					// Example: with mPreRxByte null, the bytes SOM, 0x01, 0x02, EOM start a frame
					// here, the next two bytes are appended by the data branch, and the EOM closes
					// the frame. A SOM value that follows a non-EOM byte is not a start and goes
					// to the data branch as payload.
					parsedMessage.resetAndInsertSOM(rx_byte); //저장하는 msg 리셋
					if (DeviceConfig.instance().LOGGING_RX) Log.i(TAG, "PARSING>> " + parsedMessage.toString());
				}
				/*EOM을 받았으면.*/  //check eom.....
				else if (rx_byte == DeviceConfig.EOM && parsedMessage.isTimeToInsertEOM()) {
					// An EOM arriving while nothing is collected is logged and dropped without a
					// reset. If isTimeToInsertEOM is false, an EOM-valued byte instead reaches the
					// branches below and is stored as data.
					if (parsedMessage.getPacketLength() > 0) {
						parsedMessage.insertByte(rx_byte); //rx_byte-->EOM을    넣고

						if (DeviceConfig.instance().LOGGING_RX_PARSING) Log.i(TAG, "PARSING>> " + parsedMessage.toString());
						// 메시지 유효성 검사
						packet = parsedMessage.getDataPacket();
						// getDataPacket gives null for a frame that fails validation; either way
						// the verifier is reset next, so the following SOM starts clean.
						if (packet != null) {
							postParsedPacket(packet);
						} else {
							Log.e(TAG, "Packet was Invalid!");
						}
						// 메시지 init
						parsedMessage.reset();
					} else {
						Log.e(TAG, ">> runThread() : invalid pkt length of eom.");
					}
				}else if(parsedMessage.isOverflowEstimatedPacketLength()){
					Log.e(TAG, "Invalid Packet Length");
					parsedMessage.reset();
				} else if (parsedMessage.getPacketLength() > 0) {
					// Reached only while a frame is open; bytes that arrive with no open frame
					// match no branch and are skipped until a starting SOM appears. A full frame
					// buffer discards the whole frame.
					if (parsedMessage.isInsertPossible()) {
						parsedMessage.insertByte(rx_byte);

						if (DeviceConfig.instance().LOGGING_RX_PARSING) Log.i(TAG, "PARSING>> " + parsedMessage.toString());
					} else {
						Log.e(TAG, "Over the MAX_BUFFER_SIZE");
						parsedMessage.reset();
					}
				}
				// Updated for every consumed byte, including skipped ones, so the first SOM check
				// of the next call sees the true previous byte.
				mPreRxByte = rx_byte;
				// Stopping here leaves any remaining bytes in mRxBuffer. They are parsed on the
				// next insertRawRecvData call, with pre_rx_byte taken from the last parsed byte.
				if(parsedMessage.getPacketLength() >= 2048) {	//받고있는 buffer Size가 넘엇을때.. 뭔가 이상하므로 종료
					break;
				}
				// 이전 바이트 저장
				pre_rx_byte = rx_byte;
			}
		}
	}

	/**
	 * Queues the packet and drains the queue at once, so dispatch happens inside the parse pass
	 * that completed the frame.
	 */
	private void recvPacket(PopcornSppPacket packet){
        if (DeviceConfig.instance().LOGGING_RX)
            Log.i(TAG, "RECV>> " + packet.toString());

        // rxQ is a raw Queue, which is why processPacket casts what it polls.
        rxQ.add(packet);

        processPacket();
    }

    /**
     * Polls rxQ until it is empty. Each recognized ID either only logs or is forwarded to
     * mHandler; for forwarded IDs a wrong message type is only logged and the message is still
     * sent. This method is public and not synchronized, unlike the parse path.
     */
    public void processPacket(){

        do {

        	PopcornSppPacket packet = (PopcornSppPacket)rxQ.poll();
            if(packet == null)  return;
			Log.i(TAG, "RECV PKT>> " + packet.toString());
			byte[] payload = packet.getDataArray();
			byte msg_id = packet.getMsgId();
			int payloadLen = packet.getDataLen();
			int type = packet.getMsgType();
			// Payload bytes are printed only when present; the else path avoids indexing a null or
			// empty array.
			if(payload != null && payload.length > 0) {
				Log.i(TAG, "processPacket. MsgID(" + String.format("0x%2x ", msg_id) + ")."
						+ " pyldLen(" + packet.getpyldLen() + "), MsgType(" + type + ")," +
						"Data[0](" + String.format("0x%2x ", payload[0]) + ")."
						+ " Data[End](" + String.format("0x%2x ", payload[payload.length-1]) + ")");
			}else
				Log.i(TAG, "processPacket. MsgID(" + String.format("0x%2x ", msg_id) + ")."
						+ " pyldLen(" + packet.getpyldLen() + "), MsgType(" + packet.getMsgType() + ")");

            // IDs above 0x7F are negative bytes; msg_id & 0xFF prints them as unsigned.
            switch (msg_id) {
			// Cases that only log are recognized IDs that produce no Handler message.
			case MessageId.MSG_ID_SESSION:
				Log.i(TAG, "MSG_ID_SESSION");
				break;
			case MessageId.MSG_ID_BUILD_INFO:
				Log.i(TAG, "MSG_ID_BUILD_INFO");
				break;
			case MessageId.MSG_ID_BUILD_SERIAL:
				Log.i(TAG, "MSG_ID_BUILD_SERIAL");
				// Request/response IDs like this one expect type 1; a mismatch does not stop the
				// forwarding below.
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				// arg1 carries the payload length, arg2 is 0, and obj is the payload array itself;
				// the receiver runs on the Handler's looper thread.
				mHandler.obtainMessage(Constants.MESSAGE_RECV_GET_SERIAL_NUMBER, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_BUILD_SKU:
				Log.i(TAG, "MSG_ID_BUILD_SKU");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_DEV_INFO_SKU, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_DEBUG_FACTORY_RESET:
				Log.i(TAG, "MSG_ID_DEBUG_FACTORY_RESET");
				break;
			case MessageId.MSG_ID_DEBUG_ALL_DATA:
				Log.i(TAG, "MSG_ID_DEBUG_ALL_DATA");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_DEBUG_GET_ALL_DATA, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_BUILD_ACC_SENSOR_LOGGING:
				Log.i(TAG, "MSG_ID_BUILD_ACC_SENSOR_LOGGING");
				break;
			case MessageId.MSG_ID_DEBUG_STRING:
				Log.i(TAG, "MSG_ID_DEBUG_STRING");
				break;
			case MessageId.MSG_ID_DEBUG_ERROR_CODE:
				Log.i(TAG, "MSG_ID_DEBUG_ERROR_CODE");
				break;
			case MessageId.MSG_ID_SALOGGING_REPORT:
				Log.i(TAG, "MSG_ID_SALOGGING_REPORT ");
				break;
			case MessageId.MGR_MSG_ID_FOTA2_NOTIFY_RESULT:
				Log.i(TAG, "MGR_MSG_ID_FOTA2_NOTIFY_RESULT ");
				break;
			case MessageId.MGR_MSG_ID_METERING_REPORT:
				Log.i(TAG, "MGR_MSG_ID_METERING_REPORT ");
				break;
			case MessageId.MGR_MSG_ID_A2DP_SOUND_PATH:
				Log.i(TAG, "MGR_MSG_ID_A2DP_SOUND_PATH");
				break;
			case MessageId.MSG_ID_FACTORY_HIDDEN_CMD_MODE:
				Log.i(TAG, "MSG_ID_FACTORY_HIDDEN_CMD_MODE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_FACTORY_HIDDEN_CMD_MODE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_FACTORY_HIDDEN_CMD_DATA:
				Log.i(TAG, "MSG_ID_FACTORY_HIDDEN_CMD_DATA");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_FACTORY_HIDDEN_CMD_DATA, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_WRITE_COUPLINGHELPER:
				Log.i(TAG, "MSG_ID_WRITE_COUPLINGHELPER");
				break;
			case MessageId.MSG_ID_READ_COUPLINGHELPER:
				Log.i(TAG, "MSG_ID_READ_COUPLINGHELPER");
				break;
			case MessageId.MSG_ID_SELF_TEST:
				Log.i(TAG, "MSG_ID_SELF_TEST");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_SELF_TEST, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_READ_BATTERY_SOC_CYCLE:
				Log.i(TAG, "MSG_ID_READ_BATTERY_SOC_CYCLE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_READ_SOC_CYCLE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_RESET_BATTERY_SOC_CYCLE:
				Log.i(TAG, "MSG_ID_RESET_BATTERY_SOC_CYCLE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_RESET_SOC_CYCLE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_READ_BATTERY_RECOVERTY_VOLATE:
				Log.i(TAG, "MSG_ID_READ_BATTERY_RECOVERTY_VOLATE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_READ_RECOVERY_VOLTAGE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_CRADLE_INFO:
				Log.i(TAG, "MSG_ID_CRADLE_INFO");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_CRADLE_INFO, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_READ_WATER_DETECTION_HISTORY:
				Log.i(TAG, "MSG_ID_READ_WATER_DETECTION_HISTORY");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_RECV_READ_WATER_DETECT_HISTORY, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_TRACE_START:
				Log.i(TAG, "MSG_ID_LOG_TRACE_START");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_TRACE_START, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_TRACE_COMPLETE:
				Log.i(TAG, "MSG_ID_LOG_TRACE_COMPLETE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_TRACE_COMPLETE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_TRACE_DATA:
				//don't print
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				// Trace data is forwarded without the ID log line that the other log-trace IDs
				// print.
				mHandler.obtainMessage(Constants.MESSAGE_LOG_TRACE_DATA, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_TRACE_DATA_DONE:
				Log.i(TAG, "MSG_ID_LOG_TRACE_DATA_DONE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_TRACE_DATA_DONE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_TRACE_ROLE_SWITCH:
				Log.i(TAG, "MSG_ID_LOG_TRACE_ROLE_SWITCH");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_TRACE_ROLE_SWITCH, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_GET_CONFIG:
				Log.i(TAG, "MSG_ID_LOG_GET_CONFIG");
				break;
			case MessageId.MSG_ID_LOG_SET_CONFIG:
				Log.i(TAG, "MSG_ID_LOG_SET_CONFIG");
				break;
			case MessageId.MSG_ID_LOG_SESSION_OPEN:
				Log.i(TAG, "MSG_ID_LOG_SESSION_OPEN");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_SESSION_OPEN, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_LOG_SESSION_CLOSE:
				Log.i(TAG, "MSG_ID_LOG_SESSION_CLOSE");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_LOG_SESSION_CLOSE, payloadLen, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_STATUS_UPDATED:
				Log.i(TAG, "MSG_ID_STATUS_UPDATED");
				// Status and version-info IDs expect type 0 and send 0 as arg1 instead of the
				// payload length, so receivers must take the length from the array.
				if (type != 0) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_STATUS_UPDATED, 0, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_EXTENDED_STATUS_UPDATED:
				Log.i(TAG, "MSG_ID_EXTENDED_STATUS_UPDATED");
				if (type != 0) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_EXTENDED_STATUS_UPDATED, 0, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_DN_DATA:
				Log.i(TAG, "MSG_ID_DN_DATA");
				break;
			case MessageId.MSG_ID_DN_CTRL:
				Log.i(TAG, "MSG_ID_DN_CTRL");
				break;
			case MessageId.MSG_ID_DN_UPDATE:
				Log.i(TAG, "MSG_ID_DN_UPDATE");
				break;
			case MessageId.MSG_ID_VERSION_INFO:
				Log.i(TAG, "MSG_ID_VERSION_INFO");
				if (type != 0) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_VERSION_INFO, 0, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_VERSION_INFO2:
				Log.i(TAG, "MSG_ID_VERSION_INFO2");
				if (type != 0) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}
				mHandler.obtainMessage(Constants.MESSAGE_VERSION_INFO2, 0, 0, payload).sendToTarget();
				break;
			case MessageId.MSG_ID_FOTA_ABORT:
			case MessageId.MSG_ID_FOTA_CLEAR_UPDATE_STATE:
				Log.i(TAG, "MSG_ID_FOTA_ABORT or MSG_ID_FOTA_CLEAR_UPDATE_STATE");
				break;
			case MessageId.MSG_ID_VERSION:
				Log.i(TAG, "MSG_ID_VERSION");
				if (type != 1) {
					Log.i(TAG, "INVALID MSG_TYPE id("+(msg_id & 0xFF)+") ,type("+type+")");
				}

				// Decodes the payload with the platform default charset and sends the resulting
				// String, not the byte array, as obj.
				String mViceFirmwareVersion = new String(payload);
				mHandler.obtainMessage(Constants.MESSAGE_ODIN_VERSION, 0, 0, mViceFirmwareVersion).sendToTarget();
				break;
			default:
				// An unknown ID is logged and dropped, and the loop goes on with the next queued
				// packet.
				Log.e(TAG, "Invalid Pkt. MsgID(" + String.format("0x%2x ", packet.getMsgId()) + "), MsgType(" + packet.getMsgType() + ")");
				break;
			}


        } while(true);
    }
 }
