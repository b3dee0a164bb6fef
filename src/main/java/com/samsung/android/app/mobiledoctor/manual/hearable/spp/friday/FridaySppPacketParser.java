/*
 * Reassembles framed messages from raw received bytes and hands the decoded ones to a handler.
 * insertRawRecvData appends bytes to mRxBuffer under RXBUFFER_LOCK and then calls runThread on the
 * same thread. runThread drains that queue into mParsedBuffer, starting a frame at a SOM byte and
 * ending it at an EOM byte whose position matches the length read from the frame header. Each
 * complete, decodable frame becomes a FridaySppMessage posted to mSppMessageActor, whose
 * handleSPPMessage forwards self-test and serial-number parameters to the handler passed to the
 * constructor. mParsedBuffer and mParsedBufferCntr persist between calls, so one frame may arrive
 * over several inserts.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.spp.friday;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.manual.hearable.Constants;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppPacketParser;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class FridaySppPacketParser implements ISppPacketParser {
    private static final String TAG = "GDBUDS_"+ FridaySppPacketParser.class.getSimpleName();

    Queue rxQ = new LinkedList<Byte>();

    /**
     * Received bytes not yet parsed, in arrival order; offered by insertRawRecvData and polled by
     * runThread, each access under RXBUFFER_LOCK.
     */
    private Queue<Byte> mRxBuffer = new LinkedList<Byte>();
    private Object RXBUFFER_LOCK = new Object();

    private Thread mCollectingThread;

    private Handler mHandler;

    public FridaySppPacketParser(Handler handler) {
        mHandler = handler;
    }

    /**
     * Number of bytes of the current frame held in mParsedBuffer, which is also the next write
     * index; reset to 0 when a frame is delivered, rejected or grows past the buffer.
     */
    private int mParsedBufferCntr = 0;
    byte[] mParsedBuffer = new byte[512];

    @Override
    public int insertRawRecvData(byte[] buf, int len) {
        // Returns -1 for a null buffer or a length below 1, otherwise 1 once the bytes are queued
        // and parsed.
        synchronized (this) {
            if (buf == null || len < 1 || mRxBuffer == null) {
                Log.e(TAG, ">> insertRawRecvData() : invalid params. (" + buf + "/" + len + "/" + mRxBuffer+")");
                return -1;
            }

            Log.i(TAG, ">> insertRawRecvData(). len("+len+")");
            Log.i(TAG, ">> insertRawRecvData(). buf("+ByteUtil.byteBufferToString(buf, len) +")");

            if (mRxBuffer != null) {
                for (int i = 0; i < len; i++) {
                    synchronized (RXBUFFER_LOCK) {
                        mRxBuffer.offer(buf[i]);
                    }
                }
                // Parsing runs here on the caller's thread, so the queue is drained before this
                // method returns.
                runThread();
            }

            return 1;
        }
    }

    private synchronized void runThread() {
        Log.i(TAG, ">> runThread()");
        String package_msg="";
        int msgLength;
        Byte buf = null;
        // SOM starts a frame only when prev_buf is null, that is only as the first byte polled in
        // a given call; a SOM value later in the same call is stored as an ordinary byte.
        Byte prev_buf = null;

        if (mRxBuffer != null) {
            while (true) {
                buf = null;
                try {
                    if (!mRxBuffer.isEmpty()) {
                        synchronized (RXBUFFER_LOCK) {
                            buf = mRxBuffer.poll();
                         }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "SPP runThread() Exception - "+e.getMessage());
                    e.printStackTrace();
                }

                if (buf != null) {
                    package_msg += String.format("%02x ", buf);
                }

                // A null poll means the queue is empty; parsing stops here and resumes with the
                // saved partial frame on the next insert.
                if (buf == null) {
                    Log.i(TAG, "Rx Buffer for SPP is empty");
                    return;
                } else if (buf == DeviceConfig.SOM && prev_buf == null) {
                    mParsedBufferCntr = 0;
                    mParsedBuffer[mParsedBufferCntr++] = buf;
                } else if (buf == DeviceConfig.EOM) {

                    if (mParsedBufferCntr >= mParsedBuffer.length) {
                        Log.i(TAG, "Over the MAX_BUFFER_SIZE");
                        mParsedBufferCntr = 0;
                    } else if (mParsedBufferCntr > 0) {
                        mParsedBuffer[mParsedBufferCntr++] = buf;
                        String tmpMsg = ByteUtil.byteArrayToHex(mParsedBuffer, mParsedBufferCntr);
                        Log.i(TAG, "KJ : Message = "+tmpMsg);

                        // The byte after SOM selects the layout: type 0 has a one-byte parameter
                        // length at index 2, type 1 a two-byte length at indices 2 and 3.
                        int nFrameType = FridaySppMessage.checkFrameType(mParsedBuffer[1]);

                        int cmd_msg_len = 1; // 1byte for SOM
                        short paramLength = 0;

                        if (nFrameType == 0) {
                            Log.i(TAG,"type : simple");
                            paramLength = mParsedBuffer[2];
                            // For a simple frame with paramLength 3: cmd_msg_len = 1 + 1 + 1 + 3 =
                            // 6, so msgLength = 7 (SOM, CMD, LEN, three parameters, EOM).
                            cmd_msg_len += 1 + 1 + paramLength; //1byte for CMD + 1byte for ParameterLength
                        } else if (nFrameType == 1) {
                            Log.i(TAG,"type : extended");
                            byte[] tmpLen = new byte[2];
                            System.arraycopy(mParsedBuffer, 2, tmpLen, 0, 2);
                            paramLength = ByteUtil.byteBufferToShort(tmpLen);
                            cmd_msg_len += 1+2+paramLength; //1byte for CMD + 2byte for ParameterLength
                        }

                        msgLength = cmd_msg_len + 1; // 1byte for EOM
                        Log.i(TAG, "msgLength : " + msgLength);
                        Log.i(TAG,"mParsedBufferCntr : "+mParsedBufferCntr);

                        // The EOM byte has already been appended, so if the count does not match,
                        // that byte stays in the frame as payload and collection continues; an EOM
                        // value inside the parameters therefore does not end the frame.
                        if (mParsedBufferCntr == msgLength) {
                            Log.i(TAG, "packet : " + mParsedBufferCntr + " : " + package_msg);
                            package_msg="";
                            FridaySppMessage spp_msg = new FridaySppMessage(mParsedBuffer,mParsedBufferCntr);

                            if(!spp_msg.decodeToMessage(nFrameType)) {
                                Log.i(TAG,"invalid spp message format");

                                mParsedBufferCntr = 0;
                                Arrays.fill(mParsedBuffer, (byte) 0);
                            } else {

                                // The decoded message is posted rather than handled inline, so
                                // handleSPPMessage runs later on mSppMessageActor's looper thread.
                                Message sppMessage = new Message();
                                sppMessage.obj = spp_msg;

                                if(mSppMessageActor!=null) {
                                    mSppMessageActor.sendMessage(sppMessage);
                                    mParsedBufferCntr = 0;
                                    Arrays.fill(mParsedBuffer, (byte) 0);
                                }
                            }
                        }

                    }
                } else {
                    // Ordinary bytes are appended while fewer than 511 are held; past that the
                    // partial frame is discarded by resetting the count.
                    if (mParsedBufferCntr < 512 - 1) {
                        mParsedBuffer[mParsedBufferCntr++] = buf;
                    } else {
                        // buffer size is big, skipping the parsing process.
                        Log.i(TAG, "Over the MAX_BUFFER_SIZE");
                        mParsedBufferCntr = 0;
                    }
                }

                if (mParsedBufferCntr >= mParsedBuffer.length) {
                    return;
                }

                prev_buf = buf;
            }
        }
    }

    /**
     * Dispatches on the message ID. Only 0xAB and 0x29 reach mHandler, with arg1 set to the
     * parameter length and obj to the parameter bytes. The other listed IDs are only logged, and
     * unlisted IDs are ignored.
     */
    private void handleSPPMessage(FridaySppMessage spp_msg) {
        if(spp_msg != null) {
            Log.i(TAG,"read FridaySppMessage : "+Integer.toHexString(spp_msg.getMessageID()&0xFF));

            switch(spp_msg.getMessageID()) {
                case (byte) 0xB3:
                    Log.i(TAG,"MSG_ID_EXTENDED_STATUS_UPDATED.");
                    break;
                case (byte) 0xA1:
                    Log.i(TAG,"SPP_MSG_ID_STATUS_UPDATED.");
                    break;
                case (byte) 0xAB:
                    Log.i(TAG,"MSG_ID_SELF_TEST");
                    mHandler.obtainMessage(Constants.MESSAGE_RECV_SELF_TEST, spp_msg.getParametersLen(), 0, spp_msg.getParameters()).sendToTarget();
                    break;
                case (byte) 0x29:
                    Log.i(TAG,"MSG_ID_DEBUG_SERIAL_NUMBER");
                    mHandler.obtainMessage(Constants.MESSAGE_RECV_GET_SERIAL_NUMBER, spp_msg.getParametersLen(), 0, spp_msg.getParameters()).sendToTarget();
                    break;
                case (byte) 0x28:
                    Log.i(TAG,"MSG_ID_DEBUG_BUILD_INFO");
                    break;
                case (byte) 0x13:
                    Log.i(TAG,"MSG_ID_FACTORY_HIDDEN_CMD_DATA");
                    Log.i(TAG,"spp_msg.getParametersLen() : "+spp_msg.getParametersLen());
                    break;
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the parser.
     */
    private final Handler mSppMessageActor = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                Log.i(TAG, "mSppMessageActor's msg " + Integer.toHexString(((FridaySppMessage)msg.obj).getMessageID() & 0xFF));
                handleSPPMessage((FridaySppMessage) msg.obj);
            } else {
                Log.i(TAG, "mSppMessageActor's msg == null");
            }
        }
    };
}
