/*
 * Builds framed SPP packets for an earbud link and writes each one to the connection manager's
 * socket in a single unfragmented write. Both public entry points send through one private
 * builder; the only difference is the type flag, 0 for requests and 1 for responses. The builder
 * lays out SOM, a two-byte little-endian info word, the message ID, the payload, a two-byte CRC
 * and EOM. A two-bit sequence counter is kept across all sends and cycles 0, 1, 2, 3, 0.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.popcorn;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppPacketSender;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.SppConnectionManager;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

public class PopcornSppPacketSender implements ISppPacketSender {
	private static final String TAG = "GDBUDS_" + PopcornSppPacketSender.class.getSimpleName();

	private boolean bDebug = false;
	private SppConnectionManager mSppConnectMgr;
	private boolean isInitiated = false;
	/**
	 * Sequence counter shared by requests and responses and kept in 0..3. It advances even though
	 * a packet could still be dropped later, because it is bumped before the write.
	 */
	private int seqNumber = 0;

	public PopcornSppPacketSender(SppConnectionManager sppConnectMgr) {
		mSppConnectMgr = sppConnectMgr;
	}

	/**
	 * Returns the bytes written, or null when the link state is not 3 or msgType is neither 0 nor
	 * 1. A null payload is sent as an empty body.
	 */
	private byte[] sendUnfragmentedPacket(int msgType, byte sppMsgId, byte[] payload) {
		// state 3 : connected
		if (mSppConnectMgr.getState() != 3) {
			Log.e(TAG, "sendUnfragmentedPacket>> error by no connection. " + mSppConnectMgr.getState());
			return null;
		}
		// msgType 0 : request, 1 : response
		if(msgType != 0 && msgType != 1) {
			Log.e(TAG, "sendUnfragmentedPacket>> error by invalid msgType. " + msgType);
			return null;
		}
		// Construct a packet : SOM, packet info (2 bytes), MSG ID, PAYLOAD, CRC (2 bytes), EOM
		byte[] packet;
		int lengthValue;
		if (payload == null) {
			// length value counts MSG ID and CRC (2 bytes)
			packet = new byte[7];
			lengthValue = 3;
		} else {
			// length value counts MSG ID, PAYLOAD and CRC (2 bytes)
			packet = new byte[payload.length + 7];
			lengthValue = payload.length + 3;
		}

		int offset = 0;
		// Start of Message
		packet[offset++] = DeviceConfig.SOM;
		// PacketInfo : type bit, sequence number (2 bits) and length (10 bits)
		int pktInfo = 0;
		if(msgType == 1) {
			pktInfo = pktInfo + 0x1000;
		}
		// For example, a response with seqNumber 2 and a 4-byte payload gives lengthValue 7. That
		// is 0x1000 + 0x8000 | 7 = 0x9007, sent as 0x07 then 0x90. Only the low 10 bits of the
		// length survive, so lengths above 1023 wrap.
		pktInfo = pktInfo + (seqNumber << 14 & 0xC000);
		seqNumber++;
		if(seqNumber > 3) {
			seqNumber = 0;
		}
		pktInfo = pktInfo | (lengthValue & 0x3FF);
		packet[offset++] = (byte) (pktInfo & 0XFF);
		packet[offset++] = (byte) (((pktInfo & 0XFF00) >> 8));
		// MSG Id
		packet[offset++] = sppMsgId;
		if (payload != null) {
			System.arraycopy(payload, 0, packet, offset, payload.length);
		}
		// Runs from index 3, the message ID, while the two CRC slots and the EOM slot are still
		// zero from array creation.
		int crc = PopcornSppPacket.crc16_ccitt(packet, 3, (packet.length - 3));
		packet[packet.length - 3] = (byte) ((crc >> (8 * 0)) & 0XFF); // LSB
		packet[packet.length - 2] = (byte) ((crc >> (8 * 1)) & 0XFF);
		// End of Message
		packet[packet.length - 1] = DeviceConfig.EOM;

		if (DeviceConfig.instance().LOGGING_TX) {
			int packet_printLength = packet.length;
			String limitedStr = "";
			// A limit of 0 means log the whole packet.
			if (DeviceConfig.instance().LOGGING_PRINT_LIMITED_BYTES_NUM != 0 && DeviceConfig.instance().LOGGING_PRINT_LIMITED_BYTES_NUM < packet.length) {
				packet_printLength = DeviceConfig.instance().LOGGING_PRINT_LIMITED_BYTES_NUM;
				limitedStr = "...";
			}
			Log.i(TAG, "SENT>> " + ByteUtil.byteBufferToString(packet, packet_printLength) + limitedStr);
		}
		mSppConnectMgr.write(packet);
		return packet;
	}

	@Override
	public void sendSppMessage(RequestMsgInfo reqMsgInfo) {
		Log.i(TAG, "sendSppMessage : " + reqMsgInfo.msgType);
		sendUnfragmentedPacket(0, reqMsgInfo.sppMsgId, reqMsgInfo.data);
	}

	@Override
	public void sendSppResponse(byte siad, byte[] reponseData) {
		Log.i(TAG, "sendSppResponse : " + siad);
		sendUnfragmentedPacket(1, siad, reponseData);
	}
}
