/*
 * Connects the app to a pair of earbuds over a Bluetooth serial (SPP) link and turns the link's
 * traffic into typed callbacks for registered listeners. Requests go out through the
 * sendSppMessage overloads to an SppConnectionManager. That manager and BluetoothReceiver both
 * post connection-state changes and incoming payloads to mHandler, which wraps each payload in a
 * message object, passes it to every ISppMessageListener, and for some frames acknowledges the
 * earbud with sendSppResponse. The type of the last request sent is kept in mMsgType and decides
 * how factory hidden-mode and factory-command replies are read, so a reply is only routed
 * correctly if it follows the request that caused it. Reconnection and hidden-mode-off retries run
 * on Timer threads, and log-trace downloads run as a sequence of handler cases; dialogs and file
 * helpers sit around them.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageId;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgAccelerometer;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBasicTest;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryCycleRead;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryCycleReset;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBatteryLevel;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgBtId;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgChargingCurrent;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCommon;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgConsumptionCurrent;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCoupling;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCradleInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCradleMoistureDetection;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgCradleTestMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgDcCal;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgDeviceInfoSku;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgDigitalHallIc;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgExtendedStatusUpdated;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLedBrightnessRead;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLedBrightnessWrite;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogSession;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceComplete;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceData;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceStart;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgMicLoopback;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgMicSoundTest;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgProximity;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgProximitySensorCal;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSerialNumber;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSignalStrength;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSkinSensor;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgStatusUpdated;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTemperature;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTestNv;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTouch;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgVersionInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgVersionInfo2;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgWaterDetectHistory;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.RequestMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.SppConnectionManager;
import com.samsung.android.app.mobiledoctor.utils.ByteUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HearableManager {
    private static final String TAG = "GDBUDS_" + HearableManager.class.getSimpleName();
    /**
     * Read only by showMessageToUser; because it is the constant true, that method always shows
     * its toast from a freshly started looper thread and never takes the direct path.
     */
    private static final Boolean THREAD_TOAST = true;

    /**
     * Request codes given to startActivityForResult by showSearchDeviceDialog and
     * showBudsLogTraceDialog; the calling activity's onActivityResult must compare against these
     * values to tell the two results apart.
     */
    public static final int REQUEST_CONNECT_DEVICE = 0;
    public static final int REQUEST_LOG_TRACE = 1;

    public static final String OK = "OK";
    public static final String NG = "NG";

    /**
     * Minimum version codes for the package looked up in getSamsungMembersVersion, compared in
     * getSupportedStorageByCondition: the first applies from API 28 upward, the second at API 27
     * and below.
     */
    private final int SM_MIN_VERSION_CODE_POS = 360000000;
    private final int SM_MIN_VERSION_CODE_OOS = 247900000;
    /**
     * Prefix placed before the MAC and name when writeFile builds a file name, giving names of the
     * form prefix + mac + "_" + name + ".dat".
     */
    private final String DEVICE_NAME = "GALAXY_BUDS_";

    /**
     * Used for string resources, toasts, the package manager and the app's files directory, and
     * kept for the whole life of the manager.
     */
    private Context mContext;

    /**
     * Null when getDefaultAdapter finds no adapter; the constructor only logs that case, and
     * getBluetoothDevice needs a non-null adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created lazily by connectDevice or by a reconnect tick and reused after that. While it is
     * null, every send returns false and isConnected reports false.
     */
    private SppConnectionManager mSppConnectionMgr = null;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and callbacks reach listeners
     * in no defined order.
     */
    private final Set<ISppMessageListener> mSppMessageListener = new HashSet<ISppMessageListener>();

    /**
     * Last device passed to connectDevice. It is kept after a disconnect so that the reconnect
     * timer and the connect dialog can reuse it.
     */
    private GdBluetoothDevice connectedDevice;
    AlertDialog reconnectDialog;
    private Timer reconnectTimer;
    /**
     * Number of reconnect ticks run so far; the timer task stops itself once this reaches 20.
     */
    private int reconnectCount;

    /**
     * Holds the first half of a split factory-command reply, keyed by its tag, until the second
     * half arrives. It is cleared on connect, on each reconnect attempt and on disconnect, so a
     * stale half is never joined to a reply from a new session.
     */
    Map<FactoryCmdTag, String> mFactoryCmdResponseMap = new HashMap<>();
    /**
     * Last hidden mode reported by the earbud, starting at OFF; it is set only by the
     * MESSAGE_FACTORY_HIDDEN_CMD_MODE case and read by isFactoryHiddenModeOff,
     * needToChangeFactoryHiddenMode and the retry timer.
     */
    private FactoryHiddenMode currentFactoryHiddenMode;
    /**
     * Type of the most recent request, written by both sendSppMessage overloads that take a type
     * or a RequestMsgInfo. Replies carry no type of their own, so the handler uses this value both
     * to interpret a reply and as the type of the message object built from it.
     */
    private MessageType mMsgType;

    private Timer factoryHiddenModeResponseTimer;
    /**
     * Ticks of the hidden-mode-off retry timer; the task cancels itself at 10.
     */
    private int factoryHiddenModeResponseTimerCount;

    private int mPartialMaxSize = 0;
    private int mTotalSize = 0;
    /**
     * Whole log trace, sized from LOG_TRACE_START and filled in place by LOG_TRACE_DATA chunks at
     * their offsets. It is null when no usable start frame has been received, and in that case
     * every data chunk is dropped.
     */
    private byte [] mLogTraceBuf;
    /**
     * Local timestamp in yyyyMMdd_HHmmss form, taken when a trace download begins.
     */
    private String mTraceStartTime = null;
    /**
     * Offsets of trace chunks still outstanding; built by makeOffsetList, shrunk by
     * updateOffsetList and read by getRemainOffset.
     */
    private ArrayList<Integer> mOffsetList = new ArrayList<>();
    /**
     * Directory chosen by makeDir; writeFile uses it below API 31, so makeDir must run before it
     * is read.
     */
    private String targetPath;

    /**
     * Made with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this manager. All cases below, including listener callbacks and the
     * acknowledgements sent to the earbud, run on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String strBuf;
            String errString;
            byte[] header;
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // Maps connection-manager states to BT_STATUS_* types for onBtStatusMessage;
                    // any other arg1 value produces no callback.
                    switch (msg.arg1) {
                        case SppConnectionManager.STATE_CONNECTED:
                            Log.i(TAG, "MESSAGE_STATE_CHANGE::STATE_CONNECTED");
                            sendBtStatusCallBack(MessageType.BT_STATUS_CONNECTED);
                            break;
                        case SppConnectionManager.STATE_CONNECTING:
                            Log.i(TAG, "MESSAGE_STATE_CHANGE::STATE_CONNECTING");
                            sendBtStatusCallBack(MessageType.BT_STATUS_CONNECTING);
                            break;
                        case SppConnectionManager.STATE_LISTEN:
                            Log.i(TAG, "MESSAGE_STATE_CHANGE::STATE_LISTEN");
                            sendBtStatusCallBack(MessageType.BT_STATUS_LISTEN);
                            break;
                        case SppConnectionManager.STATE_NONE:
                            Log.i(TAG, "MESSAGE_STATE_CHANGE::STATE_NONE\n");
                            sendBtStatusCallBack(MessageType.BT_STATUS_NONE);
                    }
                    break;
                case Constants.MESSAGE_WRITE:
                    final byte[] writeBuf8 = (byte[])msg.obj;
                    // Outgoing bytes echoed back by the connection manager; they are only logged,
                    // as text made by ByteUtil.
                    strBuf = ByteUtil.byteBufferToString(writeBuf8, writeBuf8.length);
                    Log.i(TAG, "MESSAGE_WRITE > " + strBuf);
                    break;
                // This case and the cases that follow, up to MESSAGE_NOTIFY, only log, except
                // MESSAGE_DISCONNECT, which tears the link down.
                case Constants.MESSAGE_READ:
                    Log.i(TAG, "MESSAGE_READ");
                    break;

                case Constants.MESSAGE_DEVICE_NAME:
                    Log.i(TAG, "MESSAGE_DEVICE_NAME");
                    break;

                case Constants.MESSAGE_UPDATED_BLUETOOTH_RECEIVER:
                    Intent intent = (Intent) msg.obj;
                    Log.i(TAG, "received : MESSAGE_UPDATED_BLUETOOTH_RECEIVER - " + intent.getAction());
                    break;

                case Constants.MESSAGE_CONNECT:
                    Log.i(TAG, "received : MESSAGE_CONNECT");
                    break;

                case Constants.MESSAGE_DISCONNECT:
                    Log.i(TAG, "received : MESSAGE_DISCONNECT");
                    // Goes through disconnect(), so DeviceConfig is reset and any half-received
                    // factory reply is discarded as well.
                    disconnect();
                    break;

                case Constants.MESSAGE_DOWNLOAD:
                    Log.i(TAG, "received : MESSAGE_DOWNLOAD");
                    break;

                case Constants.MESSAGE_FACTORY_RESET:
                    Log.i(TAG, "received : MESSAGE_FACTORY_RESET");
                    break;

                case Constants.MESSAGE_FOTA_ABORT:
                    Log.i(TAG, "received : MESSAGE_FOTA_ABORT");
                    break;

                case Constants.MESSAGE_UNPAIR:
                    Log.i(TAG, "received : MESSAGE_UNPAIR");
                    break;

                case Constants.MESSAGE_ODIN_VERSION:
                    strBuf = (String) msg.obj;
                    Log.i(TAG, "received : MESSAGE_ODIN_VERSION > " + strBuf);
                    break;

                case Constants.MESSAGE_ODIN_STATUS:
                    Log.i(TAG, "MESSAGE_ODIN_STATUS");
                    break;

                case Constants.MESSAGE_ODIN_OPEN_SESSION_STATUS_DEV:
                    Log.i(TAG, "received : MESSAGE_ODIN_OPEN_SESSION_STATUS_DEV");
                    break;

                case Constants.MESSAGE_ODIN_STATUS_DEV:
                    Log.i(TAG, "received : MESSAGE_ODIN_OPEN_SESSION_STATUS_DEV");
                    break;

                case Constants.MESSAGE_NOTIFY:
                    errString = (String) msg.obj;
                    break;

                case Constants.MESSAGE_LOG_STRING:
                    strBuf = (String) msg.obj;
                    strBuf = "[RX_STR] " + strBuf + "\n";
                    Log.i(TAG, strBuf);
                    break;

                // Listeners are notified first; the earbud is then acknowledged with a one-byte
                // zero payload under the same message id. The extended status and both
                // version-info cases below follow the same notify-then-acknowledge order.
                case Constants.MESSAGE_STATUS_UPDATED:
                    final byte[] statusUpdate = (byte[]) msg.obj;
                    Log.i(TAG, "received : MESSAGE_STATUS_UPDATED > " + ByteUtil.byteBufferToString(statusUpdate, statusUpdate.length));
                    sendMessageCallback(new MsgStatusUpdated(MessageType.STATUS_UPDATED, statusUpdate));

                    header = new byte[1]; header[0] = 0;
                    sendSppResponse(MessageId.MSG_ID_STATUS_UPDATED, header);
                    break;

                case Constants.MESSAGE_EARBUD_STATUS_PARTIAL_UPDATE:
                    Log.i(TAG, "received : MESSAGE_EARBUD_STATUS_PARTIAL_UPDATE");
                    break;

                case Constants.MESSAGE_EXTENDED_STATUS_UPDATED:
                    final byte[] beExtendedStatusUpdated = (byte[]) msg.obj;
                    Log.i(TAG, "received : MESSAGE_EXTENDED_STATUS_UPDATED > " + ByteUtil.byteBufferToString(beExtendedStatusUpdated, beExtendedStatusUpdated.length));
                    sendMessageCallback(new MsgExtendedStatusUpdated(MessageType.EXTENDED_STATUS_UPDATED, beExtendedStatusUpdated));

                    header = new byte[1]; header[0] = 0;
                    sendSppResponse(MessageId.MSG_ID_EXTENDED_STATUS_UPDATED, header);
                    break;

                case Constants.MESSAGE_VERSION_INFO:
                    Log.i(TAG, "received : MESSAGE_VERSION_INFO");
                    final byte[] versionInfo1 = (byte[]) msg.obj;
                    sendMessageCallback(new MsgVersionInfo(MessageType.VERSION_INFO, versionInfo1));

                    header = new byte[1]; header[0] = 0;
                    sendSppResponse(MessageId.MSG_ID_VERSION_INFO, header);
                    break;

                case Constants.MESSAGE_VERSION_INFO2:
                    Log.i(TAG, "received : MESSAGE_VERSION_INFO2");
                    final byte[] versionInfo2 = (byte[]) msg.obj;
                    sendMessageCallback(new MsgVersionInfo2(MessageType.VERSION_INFO2, versionInfo2));

                    header = new byte[1]; header[0] = 0;
                    sendSppResponse(MessageId.MSG_ID_VERSION_INFO2, header);
                    break;

                // The byte packs two 4-bit values, high nibble first: 0x35 logs as "3 / 5". The
                // masks keep sign extension of the byte out of the low value, and the high value
                // is masked with 0xF0 before the shift.
                case Constants.MESSAGE_EARBUD_COLOR:
                    Log.i(TAG, "received : MESSAGE_EARBUD_COLOR");
                    byte colorCode;
                    colorCode = (Byte) msg.obj;
                    String str_code1 = ""+((colorCode & 0xF0) >> 4);
                    String str_code2 = ""+(colorCode & 0x0F);
                    Log.i(TAG, "MESSAGE_EARBUD_COLOR > " + str_code1 + " / " + str_code2);
                    break;

                case Constants.MESSAGE_DEV_INFO_SERIAL:
                    Log.i(TAG, "received : MESSAGE_DEV_INFO_SERIAL");
                    break;

                case Constants.MESSAGE_DEV_INFO_SKU:
                    Log.i(TAG, "received : MESSAGE_DEV_INFO_SKU");
                    // Decoded with the platform default charset, as are the serial number and
                    // factory-command payloads below.
                    byte[] skuBytes = (byte[]) msg.obj;
                    String skuString = new String(skuBytes);
                    sendMessageCallback(new MsgDeviceInfoSku(MessageType.SKU_READ, skuString));
                    break;

                case Constants.MESSAGE_EARBUD_GET_LOG_CONFIG:
                    Log.i(TAG, "received : MESSAGE_EARBUD_GET_LOG_CONFIG");
                    break;

                case Constants.MESSAGE_EARBUD_SET_LOG_CONFIG:
                    Log.i(TAG, "received : MESSAGE_EARBUD_SET_LOG_CONFIG");
                    final byte[] configData = (byte[]) msg.obj;
                    strBuf = ByteUtil.byteBufferToString(configData, configData.length);
                    Log.i(TAG, "CONFIG : " + strBuf);
                    break;

                case Constants.MESSAGE_SAVE_SENSOR_DATA_TO_FILE:
                    Log.i(TAG, "received : MESSAGE_SAVE_SENSOR_DATA_TO_FILE");
                    break;

                case Constants.MESSAGE_RECV_DEBUG_GET_ALL_DATA:
                    Log.i(TAG, "received : MESSAGE_RECV_DEBUG_GET_ALL_DATA");
                    break;

                case Constants.MESSAGE_RECV_SELF_TEST: // self test result
                    final byte[] selfTestData = (byte[]) msg.obj;
                    MsgBasicTest basicTest = new MsgBasicTest(MessageType.SELF_TEST, selfTestData);
                    sendMessageCallback(basicTest);
                    break;

                case Constants.MESSAGE_RECV_READ_SOC_CYCLE:
                    Log.i(TAG, "received : MESSAGE_RECV_READ_SOC_CYCLE");
                    final byte[] socCyclePayload = (byte[]) msg.obj;
                    sendMessageCallback(new MsgBatteryCycleRead(MessageType.BATTERY_CYCLE_READ, socCyclePayload));
                    break;

                case Constants.MESSAGE_RECV_RESET_SOC_CYCLE: // battery cycle reset response
                    final byte[] factoryCycleRestPayload = (byte[]) msg.obj;
                    sendMessageCallback(new MsgBatteryCycleReset(MessageType.BATTERY_CYCLE_RESET_RESPONSE, factoryCycleRestPayload));
                    break;

                // How the reply is read depends on mMsgType, not on its content. If the last
                // request was FACTORY_HIDDEN_MODE_OFF, the reply counts as the off
                // acknowledgement: the retry timer is stopped and the mode becomes OFF, whatever
                // the payload says. Otherwise it is reported as ON, and its text, made by
                // byteBufferToString, is compared case-insensitively with each mode's toString();
                // any other text gives Unknown. Because the retry timer sends through
                // sendSppMessage, mMsgType stays OFF while retries run unless another request is
                // sent.
                case Constants.MESSAGE_FACTORY_HIDDEN_CMD_MODE:
                    final byte[] hiddenModeData = (byte[])msg.obj;
                    String hiddenModeString = ByteUtil.byteBufferToString(hiddenModeData, hiddenModeData.length);
                    Log.i(TAG, "received : MESSAGE_FACTORY_HIDDEN_CMD_MODE : " + hiddenModeString);

                    if (mMsgType == MessageType.FACTORY_HIDDEN_MODE_OFF) {
                        stopMonitoringHiddenModeOff();
                        sendMessageCallback(new MsgFactoryHiddenMode(MessageType.FACTORY_HIDDEN_MODE_OFF, hiddenModeString));
                        currentFactoryHiddenMode = FactoryHiddenMode.OFF;
                    } else {
                        sendMessageCallback(new MsgFactoryHiddenMode(MessageType.FACTORY_HIDDEN_MODE_ON, hiddenModeString));
                        if (FactoryHiddenMode.ONE.toString().equalsIgnoreCase(hiddenModeString)) {
                            currentFactoryHiddenMode = FactoryHiddenMode.ONE;
                        } else if (FactoryHiddenMode.TWO.toString().equalsIgnoreCase(hiddenModeString)) {
                            currentFactoryHiddenMode = FactoryHiddenMode.TWO;
                        } else if (FactoryHiddenMode.THREE.toString().equalsIgnoreCase(hiddenModeString)) {
                            currentFactoryHiddenMode = FactoryHiddenMode.THREE;
                        } else if (FactoryHiddenMode.FOUR.toString().equalsIgnoreCase(hiddenModeString)) {
                            currentFactoryHiddenMode = FactoryHiddenMode.FOUR;
                        } else if (FactoryHiddenMode.FIVE.toString().equalsIgnoreCase(hiddenModeString)) {
                            currentFactoryHiddenMode = FactoryHiddenMode.FIVE;
                        } else {
                            currentFactoryHiddenMode = FactoryHiddenMode.Unknown;
                        }
                        Log.i(TAG, "Current Factory Hidden Mode : " + currentFactoryHiddenMode.toString());
                    }
                    break;

                case Constants.MESSAGE_FACTORY_HIDDEN_CMD_DATA:
                    Log.i(TAG, "received : MESSAGE_FACTORY_HIDDEN_CMD_DATA");
                    // Replies are either whole or split in two, depending on the current model's
                    // specification; split replies are paired up before any message is built.
                    String factoryTestString = new String((byte[])msg.obj);

                    Boolean isSeperated = SpecificationFactory.getInstance().isSeperatedResponse();
                    if (isSeperated) {
                        handleSeperatedFactoryHiddenCmdData(factoryTestString);
                    } else {
                        handleFactoryHiddenCmdData(factoryTestString);
                    }
                    break;

                case Constants.MESSAGE_CRADLE_INFO:
                    Log.i(TAG, "received : MESSAGE_CRADLE_INFO");
                    byte[] cradleInfo = (byte[]) msg.obj;
                    MsgCradleInfo msgCradleInfo = new MsgCradleInfo(MessageType.CRADLE_INFO, cradleInfo);
                    sendMessageCallback(msgCradleInfo);
                    break;

                case Constants.MESSAGE_LOG_SESSION_OPEN:
                    Log.i(TAG, "received : MESSAGE_LOG_SESSION_OPEN");
                    final byte[] openSession = (byte[]) msg.obj;
                    Log.i(TAG, "MESSAGE_LOG_SESSION_OPEN : " + ByteUtil.byteBufferToString(openSession, openSession.length));
                    MsgLogSession msgLogSessionOpen = new MsgLogSession(MessageType.LOG_SESSION_OPEN, ByteUtil.byteBufferToString(openSession, openSession.length));
                    sendMessageCallback(msgLogSessionOpen);
                    break;

                case Constants.MESSAGE_LOG_SESSION_CLOSE:
                    Log.i(TAG, "received : MESSAGE_LOG_SESSION_CLOSE");
                    final byte[] closeSession = (byte[]) msg.obj;
                    Log.i(TAG, "MESSAGE_LOG_SESSION_CLOSE : " + ByteUtil.byteBufferToString(closeSession, closeSession.length));
                    MsgLogSession msgLogSessionClose = new MsgLogSession(MessageType.LOG_SESSION_CLOSE, (byte[]) msg.obj);
                    sendMessageCallback(msgLogSessionClose);
                    break;

                // A negative size, or an allocation that fails, leaves the buffer null and
                // notifies nobody, so later data chunks are ignored and mTotalSize keeps its
                // previous value. On success, listeners are told the size, and a single
                // LOG_TRACE_DATA request asks for the whole trace from offset 0, with SIZE set to
                // the total.
                case Constants.MESSAGE_LOG_TRACE_START: {
                    Log.i(TAG, "received : MESSAGE_LOG_TRACE_START");
                    MsgLogTraceStart traceStart = new MsgLogTraceStart(MessageType.LOG_TRACE_START, (byte[]) msg.obj);
                    if (traceStart.dataSize < 0) {
                        Log.e(TAG, "invalid LOG_TRACE_START size : " + traceStart.dataSize);
                        mLogTraceBuf = null;
                        break;
                    }
                    try {
                        mLogTraceBuf = new byte[traceStart.dataSize];
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "failed to allocate LOG_TRACE buffer : " + traceStart.dataSize);
                        mLogTraceBuf = null;
                        break;
                    }
                    mTotalSize = traceStart.dataSize;
                    sendMessageCallback(traceStart);

                    int requestOffset = 0;
                    GDBundle bundle = new GDBundle(null);
                    bundle.putInt("OFFSET", requestOffset);
                    bundle.putInt("SIZE", mTotalSize);

                    sendSppMessage(MessageType.LOG_TRACE_DATA, bundle);
                    mTraceStartTime = getDumpTime();
                }
                break;

                case Constants.MESSAGE_LOG_TRACE_DATA: {
                    Log.i(TAG, "received : MESSAGE_LOG_TRACE_DATA");
                    MsgLogTraceData logTraceData = new MsgLogTraceData(MessageType.LOG_TRACE_DATA, (byte[]) msg.obj);
                    // A null buffer means no valid start frame; empty or negative-size chunks
                    // carry nothing to copy.
                    if(mLogTraceBuf == null) break;
                    if(logTraceData.partialDataSize <= 0) break;
                    try {
                        // A chunk whose offset and size fall outside the buffer throws here; it is
                        // logged and skipped, but the completion check below still runs on its end
                        // position.
                        System.arraycopy(logTraceData.rawData, 0, mLogTraceBuf, logTraceData.partialDataOffset, logTraceData.partialDataSize);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, " error of LOG_TRACE_DATA!");
                    }
                    // Completion is judged by where this chunk ends. With a total of 1000, a chunk
                    // at offset 800 of size 200 ends at 1000, so it counts as the last one: this
                    // thread sleeps for one second and then requests LOG_TRACE_COMPLETE. The last
                    // chunk is not passed to listeners; earlier chunks are passed on as progress.
                    if(checkAllLogTraceDone(logTraceData.partialDataOffset + logTraceData.partialDataSize)) {
                        Log.d(TAG, "all logs are received! ");
                        try {
                            Thread.sleep(1000); // in ms
                        } catch(Exception e) {
                        }
                        sendSppMessage(MessageType.LOG_TRACE_COMPLETE);
                    } else {
                        sendMessageCallback(logTraceData);
                    }
                }
                break;

                case Constants.MESSAGE_LOG_TRACE_DATA_DONE:
                    Log.i(TAG, "received : MESSAGE_LOG_TRACE_DATA_DONE");
                    final byte[] partialDone = (byte[]) msg.obj;
                    Log.i(TAG, "MESSAGE_LOG_TRACE_DATA_DONE : " + ByteUtil.byteBufferToString(partialDone, partialDone.length));
                    break;

                case Constants.MESSAGE_LOG_TRACE_COMPLETE: {
                    Log.i(TAG, "received : MESSAGE_LOG_TRACE_COMPLETE");
                    byte[] payloadComplete = (byte[]) msg.obj;
                    // The text handed on is the whole buffer collected since LOG_TRACE_START,
                    // decoded as UTF-8, not the payload of this frame.
                    MsgLogTraceComplete logTraceComplete = new MsgLogTraceComplete(MessageType.LOG_TRACE_COMPLETE,new String(mLogTraceBuf,StandardCharsets.UTF_8));
                    sendMessageCallback(logTraceComplete);
                }
                break;

                case Constants.MESSAGE_LOG_TRACE_ROLE_SWITCH: {
                    Log.i(TAG, "received : MESSAGE_LOG_TRACE_ROLE_SWITCH");
                    byte [] roleSwitched = (byte[]) msg.obj;
                    Log.i(TAG, "MESSAGE_LOG_TRACE_ROLE_SWITCH : " + ByteUtil.byteBufferToString(roleSwitched, roleSwitched.length));
                    // After a role switch the download restarts from the beginning; the new
                    // LOG_TRACE_START reply allocates a fresh buffer and requests offset 0 again.
                    sendSppMessage(MessageType.LOG_TRACE_START);
                }
                break;

                case Constants.MESSAGE_RECV_READ_WATER_DETECT_HISTORY: // water detect history
                    sendMessageCallback(new MsgWaterDetectHistory(MessageType.WATER_DETECT_HISTORY, (byte[])msg.obj));
                    break;

                case Constants.MESSAGE_RECV_GET_SERIAL_NUMBER: // serial number
                    final byte[] serialNumberData = (byte[]) msg.obj;
                    sendMessageCallback(new MsgSerialNumber(MessageType.SERIAL_NUMBER,new String(serialNumberData)));
                    break;

            }
        }
    };

    /**
     * Registers mHandler with BluetoothReceiver so that broadcast-driven messages reach the same
     * switch as link traffic. No connection is opened here, and a missing or disabled adapter is
     * only logged.
     */
    public HearableManager(Context context) {
        mContext = context;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.i(TAG, "mBluetoothAdapter == null");
        } else if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "mBluetoothAdapter is not enabled!");
        }

        BluetoothReceiver.registerHandler(mHandler);
        currentFactoryHiddenMode = FactoryHiddenMode.OFF;
        mMsgType = MessageType.NONE;
        connectedDevice = null;
    }

    /**
     * The listener must be non-null, because toString() is called on it in both branches; the
     * contains check only chooses the log line, as the set would ignore a duplicate anyway.
     */
    public void registerSppMessageListener(ISppMessageListener listener) {
        if (mSppMessageListener.contains(listener))
            Log.i(TAG, "registerSppMessageListener : already added, so skip, = " + listener.toString());
        else {
            Log.i(TAG, "registerSppMessageListener : added = " + listener.toString());
            mSppMessageListener.add(listener);
        }
    }

    /**
     * Null and unknown listeners are ignored. Removing a listener from inside one of its own
     * callbacks changes the set while sendMessageCallback is iterating it.
     */
    public void unregisterSppMessageListener(ISppMessageListener listener) {
        if (listener == null) return;
        if (mSppMessageListener.contains(listener)) {
            Log.i(TAG, "unregisterSppMessageListener : listener = " + listener.toString());
            mSppMessageListener.remove(listener);
        }
    }

    /**
     * Logs on every call, including each tick of the reconnect and hidden-mode timers.
     */
    public boolean isConnected() {
        if (mSppConnectionMgr == null) {
            Log.i(TAG, "isConnected() : mSppConnectionMgr == null");
            return false;
        }

        // 3 : connected state
        if (mSppConnectionMgr.getState() == 3) {
            Log.i(TAG, "isConnected() true");
            return true;
        } else {
            Log.i(TAG, "isConnected() : mSppConnectionMgr.getState() : " + mSppConnectionMgr.getState());
            return false;
        }
    }

    /**
     * Delegates to the adapter, which must have been found in the constructor.
     */
    public BluetoothDevice getBluetoothDevice(String deviceAddress) {
        return mBluetoothAdapter.getRemoteDevice(deviceAddress);
    }

    /**
     * Publishes the model's identity into the static BudsDeviceInfo fields and resets
     * SpecificationFactory and DeviceConfig to the new model before connecting, so later lookups
     * such as hidden-mode options and split replies use the right model. An existing
     * SppConnectionManager is reused, so the model name given to its constructor is the one
     * current when it was first created. Returns true whether or not the link comes up; state
     * changes arrive later through MESSAGE_STATE_CHANGE.
     */
    public boolean connectDevice(GdBluetoothDevice gdDevice) {
        ModelName modelName = gdDevice.getModelName();
        BudsDeviceInfo.deviceName = modelName.modelNameString();
        BudsDeviceInfo.modelNumber = modelName.modelNumberString();
        BudsDeviceInfo.deviceAliasName = gdDevice.getBtDevice().getName();

        SpecificationFactory.setModelName(modelName);
        SpecificationFactory.clear();
        DeviceConfig.instance().setModelName(modelName);

        Log.i(TAG, "connectDevice() deviceName : " + BudsDeviceInfo.deviceName);
        Log.i(TAG, "connectDevice() deviceAliasName : " + BudsDeviceInfo.deviceAliasName);
        Log.i(TAG, "connectDevice() modelNumber : " + BudsDeviceInfo.modelNumber);
        showMessageToUser("connecting...");

        if (mSppConnectionMgr == null) {
            mSppConnectionMgr = new SppConnectionManager(mHandler, DeviceConfig.instance().getModelName());
        }

        mSppConnectionMgr.connect(gdDevice.getBtDevice());
        mFactoryCmdResponseMap.clear();

        connectedDevice = gdDevice;
        return true;
    }

    /**
     * Schedules a task every 3000 ms, starting at once, and shows a non-cancelable-by-touch dialog
     * that counts the attempts. Each tick raises reconnectCount and calls connect unless no device
     * is remembered, the link is already up, or the manager reports state 2. Ticks at 0, 3, …, 57
     * s set counts 1 to 20, and the tick at 60 s stops the timer and switches the dialog to the
     * check-connection message. A successful connection does not stop the timer; later ticks just
     * return early. connectedDevice must be non-null, because the dialog title reads it.
     */
    public void tryToReconnectDevice(Activity activity) {
        Log.i(TAG, "tryToReconnectDevice()");
        reconnectCount = 0;
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                if (reconnectCount >= 20) {
                    Log.i(TAG, "reconnectDevice() : 60 sec timer expired!");
                    reconnectTimer.cancel();
                    // The task runs on the Timer's own thread, so every dialog update is posted to
                    // the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectDialog.setMessage(mContext.getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTION));
                        }
                    });
                    return;
                } else {
                    reconnectCount++;
                }

                // The dialog is only created after the timer is scheduled, so the first tick can
                // run before it exists.
                if (reconnectDialog != null) {
                    final String message = mContext.getString(R.string.IDS_HEARABLE_RECONNECT_DESCRIPTION) + " - " + reconnectCount;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reconnectDialog.setMessage(message);
                        }
                    });
                }

                if (connectedDevice == null) {
                    Log.i(TAG, "reconnectDevice() : connectedDevice is null");
                    return;
                }

                if (isConnected()) {
                    Log.i(TAG, "reconnectDevice() : already connected!");
                    return;
                }

                if (mSppConnectionMgr == null) {
                    mSppConnectionMgr = new SppConnectionManager(mHandler, DeviceConfig.instance().getModelName());
                }

                // 2 : connecting state
                if (mSppConnectionMgr.getState() == 2) {
                    Log.i(TAG, "reconnectDevice() : now connecting, so skip");
                    return;
                }

                mSppConnectionMgr.connect(connectedDevice.getBtDevice());
                mFactoryCmdResponseMap.clear();
            }
        };

        reconnectTimer = new Timer();
        reconnectTimer.schedule(tt, 0, 3000);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        String deviceName = String.format(connectedDevice.getModelName() + " (" + connectedDevice.getAddress() + ")");
        alertDialog.setTitle(deviceName);
        alertDialog.setMessage(activity.getString(R.string.IDS_HEARABLE_RECONNECT_DESCRIPTION) + " - " + reconnectCount);
        reconnectDialog = alertDialog.create();
        reconnectDialog.setCanceledOnTouchOutside(false);
        reconnectDialog.show();
    }

    /**
     * Stops both the retry timer and its dialog; either may be missing if no reconnect was
     * started.
     */
    public void cancelReconnectDevice() {
        Log.i(TAG, "cancelReconnectDevice()");
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }

        if (reconnectDialog != null) {
            reconnectDialog.cancel();
        }
    }

    /**
     * Only a live connection manager is stopped, and only then is DeviceConfig reset.
     * Half-received factory replies are cleared in every case, and connectedDevice is kept for
     * later reconnects. Always returns true.
     */
    public boolean disconnect() {
        Log.i(TAG, "disconnect()");

        if (mSppConnectionMgr == null || mSppConnectionMgr.getState() == 0) {
            //already disconnected - do nothing
        } else {
            disconnectDevice();
            DeviceConfig.instance().init();
        }
        mFactoryCmdResponseMap.clear();
        return true;
    }

    /**
     * Drops any current link first, so choosing a device in the list starts from a disconnected
     * state; the choice comes back to the activity under REQUEST_CONNECT_DEVICE.
     */
    public void showSearchDeviceDialog(Activity activity) {
        Log.i(TAG, "showSearchDeviceDialog()");

        if (mSppConnectionMgr == null || mSppConnectionMgr.getState() == 0) {
            //already disconnected - do nothing
        } else {
            disconnectDevice();
            DeviceConfig.instance().init();
        }

        Intent serverIntent = new Intent(activity, BluetoothDeviceListActivity.class);
        activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Three outcomes: when connected it offers to disconnect; when a device is remembered it asks
     * whether to reconnect it through connectDevice; otherwise it shows a single-button message
     * that the test is not available.
     */
    public void showConnectDialog(Activity activity) {
        Log.i(TAG, "showDisconnectDialog()");
        if (isConnected()) {
            showDisconnectDialog(activity);
        } else {
            if (connectedDevice != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                String deviceName = String.format(connectedDevice.getModelName() + " (" + connectedDevice.getAddress() + ")");
                alertDialog.setTitle(deviceName);
                alertDialog.setMessage(activity.getString(R.string.IDS_HEARABLE_CONNECT_Q));

                alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectDevice(connectedDevice);
                    }
                });

                alertDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(activity.getString(R.string.IDS_HEARABLE_TEST_NOT_AVAILABLE));

                alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Unlike showConnectDialog, this does nothing when there is no link and no remembered device.
     */
    public void showReconnectDialog(Activity activity) {
        Log.i(TAG, "showReconnectDialog()");

        if (isConnected()) {
            showDisconnectDialog(activity);
        } else {
            if (connectedDevice != null) {
                showConnectDialog(activity);
            }
        }
    }

    /**
     * Choosing yes only disconnects; the user then has to start a new connection.
     */
    private void showDisconnectDialog(Activity activity) {
        Log.i(TAG, "showDisconnectDialog()");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.IDS_HEARABLE_ALREADY_CONNECTED));
        alertDialog.setMessage(activity.getString(R.string.IDS_HEARABLE_DISCONNECT_TO_RECONNECT));

        alertDialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnect();
            }
        });

        alertDialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Result comes back under REQUEST_LOG_TRACE; a null activity is ignored.
     */
    public void showBudsLogTraceDialog(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, BudsLogTraceDialog.class);
            activity.startActivityForResult(intent, REQUEST_LOG_TRACE);
        }
    }

    /**
     * The request is only sent on a live link. The toast uses mContext, so this must run on a
     * thread with a Looper, such as the UI thread.
     */
    public void doFactoryReset() {
        Log.i(TAG, "doFactoryReset() : BUDS");
        if (isConnected()) {
            sendSppMessage(MessageType.FACTORY_RESET);
        } else {
            Log.i(TAG, "doFactoryReset() : buds is not connected, so failed to do factory reset!");
            Toast.makeText(mContext, "Factory reset cannot proceed because it is not connected to the Buds device.", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean sendSppMessage(MessageType messageType) {
        return sendSppMessage(messageType, null);
    }

    /**
     * mMsgType is updated only when a connection manager exists, so a send attempted before
     * connecting leaves the previous type in place and returns false.
     */
    public boolean sendSppMessage(MessageType messageType, GDBundle params) {
        RequestMsgInfo msgInfo = RequestMsgInfo.createMsgInfo(messageType, params);
        boolean ret = false;
        if (mSppConnectionMgr != null) {
            Log.i(TAG, "sendSppMessage() : " + msgInfo.getMsgTypeText());
            mMsgType = msgInfo.msgType;
            ret = mSppConnectionMgr.sendSppMessage(msgInfo);
        }
        return ret;
    }

    /**
     * Same as the overload above, for callers that built the RequestMsgInfo themselves; a null
     * message is logged and returns false.
     */
    public boolean sendSppMessage(RequestMsgInfo msgInfo) {
        boolean ret = false;
        if (msgInfo != null) {
            Log.i(TAG, "sendSppMessage() : " + msgInfo.getMsgTypeText());
            if (mSppConnectionMgr != null) {
                mMsgType = msgInfo.msgType;
                ret = mSppConnectionMgr.sendSppMessage(msgInfo);
            }
        } else {
            Log.i(TAG, "sendSppMessage() msgInfo is null");
        }
        return ret;
    }

    /**
     * The option sent comes from the current model's specification for this test item; the
     * earbud's reply is handled by MESSAGE_FACTORY_HIDDEN_CMD_MODE, which records the mode it
     * names.
     */
    public boolean requestFactoryHiddenModeOn(HearableTestItem item) {
        Log.i(TAG, "requestFactoryHiddenModeOn() : " + item.toString());
        FactoryHiddenMode hiddenMode = SpecificationFactory.getInstance().getHiddenModeOption(item);
        GDBundle bundle = new GDBundle(null).putString("HIDDEN_MODE_OPTION", hiddenMode.toString());
        RequestMsgInfo msgInfo = RequestMsgInfo.createMsgInfo(MessageType.FACTORY_HIDDEN_MODE_ON, bundle);
        return sendSppMessage(msgInfo);
    }

    /**
     * Any earlier retry timer is cancelled first, so only one retry loop runs at a time. Ticks
     * come every 5000 ms, starting at once, and each one re-sends the off request while the
     * recorded mode is not OFF. Ticks at 0, 5, …, 45 s make 10 attempts, and the tick at 50 s
     * cancels the timer. The handler also stops the timer as soon as an off reply arrives.
     */
    private void startMonitoringHiddenModeOff() {
        Log.i(TAG, "startMonitoringHiddenModeOff()");
        stopMonitoringHiddenModeOff();

        factoryHiddenModeResponseTimerCount = 0;
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                if (factoryHiddenModeResponseTimerCount >= 10) {
                    Log.i(TAG, "FactoryHiddenModeOff() : 50 sec timer expired!");
                    factoryHiddenModeResponseTimer.cancel();
                    return;
                }

                if (!isFactoryHiddenModeOff()) {
                    Log.i(TAG, "FactoryHiddenModeOff() is not received, so try to request again.");
                    sendSppMessage(RequestMsgInfo.createMsgInfo(MessageType.FACTORY_HIDDEN_MODE_OFF, null));
                } else {
                    Log.i(TAG, "FactoryHiddenModeOff() is received!");
                }
                factoryHiddenModeResponseTimerCount++;
            }
        };

        factoryHiddenModeResponseTimer = new Timer();
        factoryHiddenModeResponseTimer.schedule(tt, 0, 5000);
    }

    /**
     * Nulling the field makes a second stop a no-op and lets startMonitoringHiddenModeOff create a
     * new timer.
     */
    private void stopMonitoringHiddenModeOff() {
        Log.i(TAG, "stopMonitoringHiddenModeOff()");
        if (factoryHiddenModeResponseTimer != null) {
            Log.i(TAG, "timer canceled.");
            factoryHiddenModeResponseTimer.cancel();
            factoryHiddenModeResponseTimer = null;
        }
    }

    /**
     * Monitoring starts before the request is sent, and its first tick runs at once while the mode
     * is still not OFF, so two off requests normally go out back to back.
     */
    public boolean requestFactoryHiddenModeOff() {
        Log.i(TAG, "requestFactoryHiddenModeOff()");
        startMonitoringHiddenModeOff();
        RequestMsgInfo msgInfo = RequestMsgInfo.createMsgInfo(MessageType.FACTORY_HIDDEN_MODE_OFF, null);
        return sendSppMessage(msgInfo);
    }

    public boolean isFactoryHiddenModeOff() {
        boolean ret = false;
        if (currentFactoryHiddenMode == FactoryHiddenMode.OFF) {
            ret = true;
        }
        Log.i(TAG, "isFactoryHiddenModeOff() " + ret);
        return ret;
    }

    public FactoryHiddenMode getCurrentFactoryHiddenMode() {
        Log.i(TAG, "getCurrentFactoryHiddenMode() : " + currentFactoryHiddenMode.toString());
        return currentFactoryHiddenMode;
    }

    /**
     * Returns true when the mode is Unknown or OFF, or when it differs from the option the
     * specification gives for the item; false only when the earbud is already in that on-mode. For
     * example, current TWO with an item needing TWO gives false, and an item needing THREE gives
     * true.
     */
    public boolean needToChangeFactoryHiddenMode(HearableTestItem item) {
        FactoryHiddenMode requestFactoryHiddenMode = SpecificationFactory.getInstance().getHiddenModeOption(item);
        Log.i(TAG, "needToChangeFactoryHiddenMode() : currentFactoryHiddenMode - " + currentFactoryHiddenMode.toString() + ", request - " + requestFactoryHiddenMode.toString());

        if (currentFactoryHiddenMode == FactoryHiddenMode.Unknown || currentFactoryHiddenMode == FactoryHiddenMode.OFF) {
            return true;
        } else {
            if (currentFactoryHiddenMode != requestFactoryHiddenMode) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Used for the acknowledgements sent by the handler; returns false when no connection manager
     * exists yet.
     */
    public boolean sendSppResponse(byte responseId, byte[] payload) {
        boolean ret = false;
        if (mSppConnectionMgr != null) {
            ret = mSppConnectionMgr.sendSppResponse(responseId, payload);
        }
        return ret;
    }

    /**
     * Per the check in disconnect, state 0 means already disconnected, so stop is only called for
     * a manager in any other state.
     */
    private void disconnectDevice() {
        Log.i(TAG, "disconnectDevice");
        if (mSppConnectionMgr != null) {
            Log.i(TAG, "disconnectDevice  mSppConnectionMgr != null");
            if (mSppConnectionMgr.getState() != 0) {
                mSppConnectionMgr.stop();
            }
        }
    }

    /**
     * Because THREAD_TOAST is true, each call starts a new thread that prepares its own Looper,
     * shows the toast and then enters Looper.loop(), which keeps that thread running after the
     * toast has been shown. This lets callers on threads without a Looper, such as the Timer
     * thread, show a toast.
     */
    private void showMessageToUser(final String msg) {
        if (THREAD_TOAST) {
            Thread messageThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        Log.i(TAG, "TOAST/" + msg);
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
            messageThread.start();
        } else {
            try {
                Log.i(TAG, "TOAST/" + msg);
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Listeners are called one after another on the handler thread; a listener that blocks delays
     * every later callback and the acknowledgement that follows some of them.
     */
    private void sendMessageCallback(ReceivedMsgInfo msg) {
        for (ISppMessageListener listener : mSppMessageListener) {
            Log.i(TAG, "sendMessageCallback : listener = " + listener.toString() + ", msgType = " + msg.msgType.getName());
            listener.onSppMessage(msg);
        }
    }

    private void sendBtStatusCallBack(MessageType msgType) {
        for (ISppMessageListener listener : mSppMessageListener) {
            listener.onBtStatusMessage(msgType);
        }
    }

    /**
     * Substrings that identify factory-command replies. Both getFactoryCmdTag and
     * handleFactoryHiddenCmdData test with contains and stop at the first hit, so tags must stay
     * distinct as substrings. NONE is first in values(), so a reply containing its tag text is
     * treated as unrecognised.
     */
    public enum FactoryCmdTag {
        NONE("NONE"),
        RSSI("FCBTTEST:"),
        BT_ID("BTIDTEST:"),
        PROXIMITY_SENSOR_ON_TAG("PROXIMIT:0"),
        PROXIMITY_TAG("PROXIMIT:1"),
        BATTERY_CURRENT_TAG("BATTTEST:1"),
        BATTERY_LEVEL_TAG("FUELGAIC:1"),
        TEMPERATURE_TAG("TEMPTEST"),
        TOUCH_TEST_TAG("TSPPTEST:"),
        MIC_LOOPBACK_TAG("SPKSTEST:1"),
        CRADLE_TEST_MODE_TAG("SPKSTEST:0"),
        DEVICE_ID("DEVICEID:1"),
        MIC_SOUND_TEST("LOOPTEST:0,"),
        DIGITAL_HALL_IC("HAICTEST:0,"),
        CRADLE_MOISTURE_DETECTION("WDETECCC:"),
        ACCELEROMETER("ACSENSOR:0"),
        COUPLING("COUPLING:1"),
        WRITE_SKU("SKUCODEC:2,"),
        DC_CAL("DCCALCHK"),
        TEST_NV_READ("GETTESTNV:33"),
        TEST_NV_WRITE_P("SETTESTNV:33"),
        SKIN_TAG("SKINSENS:0"),
        READ_LED_BRIGHTNESS_TAG("LEDBRITE:1"),
        WRITE_LED_BRIGHTNESS_TAG("LEDBRITE:0"),;

        private String tag;
        private FactoryCmdTag(String tag) {
            this.tag = tag;
        }
        public String getTag() {
            return this.tag;
        }
    }

    /**
     * For models whose replies come in two pieces, each piece must carry its tag. The first piece
     * is stored under that tag; the second is appended to it, the joined text is processed, and
     * the entry is removed, so a third piece would start a new pair. Mic loopback replies skip
     * pairing and are processed at once, and pieces with no known tag are dropped.
     */
    private void handleSeperatedFactoryHiddenCmdData(String factoryTestString) {
        String tempString = new String(factoryTestString);
        Log.i(TAG, "handleSeperatedFactoryHiddenCmdData : " + tempString);

        FactoryCmdTag checkTag = getFactoryCmdTag(tempString);
        if (checkTag != FactoryCmdTag.NONE) {
            if (checkTag == FactoryCmdTag.MIC_LOOPBACK_TAG) {
                handleFactoryHiddenCmdData(factoryTestString);
            } else {
                if (mFactoryCmdResponseMap.containsKey(checkTag)) {
                    String sumData = mFactoryCmdResponseMap.get(checkTag) + factoryTestString;
                    handleFactoryHiddenCmdData(sumData);
                    mFactoryCmdResponseMap.remove(checkTag);
                } else {
                    mFactoryCmdResponseMap.put(checkTag,factoryTestString);
                }
            }
        } else {
            Log.i(TAG, "handleSeperatedFactoryHiddenCmdData : not handled!!");
        }
    }

    /**
     * Checks tags in declaration order and returns the first one contained anywhere in the text,
     * or NONE if none matches.
     */
    private FactoryCmdTag getFactoryCmdTag(String tempString) {
        for (FactoryCmdTag tag : FactoryCmdTag.values()) {
            if (tempString.contains(tag.getTag())) {
                Log.i(TAG, "found : " + tag);
                return tag;
            }
        }
        return FactoryCmdTag.NONE;
    }

    /**
     * Tags are checked in a fixed order of their own, and the first match decides the message
     * class; each message is built with mMsgType as its type, not a type taken from the reply.
     * Battery-current replies become consumption or charging messages depending on the pending
     * request. Proximity and mic-sound replies are dropped unless the pending request is one of
     * the listed types. A reply matching no tag here, such as DEVICE_ID or WRITE_SKU, produces no
     * callback.
     */
    private void handleFactoryHiddenCmdData(String factoryTestString) {
        Log.i(TAG, "handleFactoryHiddenCmdData : " + factoryTestString);

        if (factoryTestString.contains(FactoryCmdTag.MIC_LOOPBACK_TAG.getTag())) {
            MsgMicLoopback msgMicLoopback = new MsgMicLoopback(mMsgType, factoryTestString);
            sendMessageCallback(msgMicLoopback);
        } else if (factoryTestString.contains(FactoryCmdTag.CRADLE_TEST_MODE_TAG.getTag())) {
            MsgCradleTestMode msgCradleTestMode = new MsgCradleTestMode(mMsgType, factoryTestString);
            sendMessageCallback(msgCradleTestMode);
        }  else if (factoryTestString.contains(FactoryCmdTag.TOUCH_TEST_TAG.getTag())) {
            MsgTouch msgTouch = new MsgTouch(mMsgType, factoryTestString);
            sendMessageCallback(msgTouch);
        } else if (factoryTestString.contains(FactoryCmdTag.BATTERY_LEVEL_TAG.getTag())) {
            MsgBatteryLevel msgBatteryLevel = new MsgBatteryLevel(mMsgType, factoryTestString);
            sendMessageCallback(msgBatteryLevel);
        } else if (factoryTestString.contains(FactoryCmdTag.BATTERY_CURRENT_TAG.getTag())) {
            if (mMsgType == MessageType.CONSUMPTION_CURRENT) {
                MsgConsumptionCurrent msgCurrent = new MsgConsumptionCurrent(mMsgType, factoryTestString);
                sendMessageCallback(msgCurrent);
            } else {
                MsgChargingCurrent msgCurrent = new MsgChargingCurrent(mMsgType, factoryTestString);
                sendMessageCallback(msgCurrent);
            }
        } else if (factoryTestString.contains(FactoryCmdTag.PROXIMITY_SENSOR_ON_TAG.getTag())) {
            Log.i(TAG, "PROXIMITY_SENSOR_ON_TAG");
            MsgCommon msgCommon = new MsgCommon(mMsgType, factoryTestString);
            sendMessageCallback(msgCommon);
        } else if (factoryTestString.contains(FactoryCmdTag.PROXIMITY_TAG.getTag())) {
            if (mMsgType == MessageType.PROXIMITY_MANUAL) {
                Log.i(TAG, "PROXIMITY_MANUAL");
                MsgProximity msgProximity = new MsgProximity(mMsgType, factoryTestString);
                sendMessageCallback(msgProximity);
            } else if (mMsgType == MessageType.PROXIMITY_CAL) {
                Log.i(TAG, "PROXIMITY_CAL");
                MsgProximitySensorCal msgProximitySensorCal = new MsgProximitySensorCal(mMsgType, factoryTestString);
                sendMessageCallback(msgProximitySensorCal);
            }
        } else if (factoryTestString.contains(FactoryCmdTag.BT_ID.getTag())) {
            MsgBtId msgBtId = new MsgBtId(mMsgType, factoryTestString);
            sendMessageCallback(msgBtId);
        } else if (factoryTestString.contains(FactoryCmdTag.RSSI.getTag())) {
            MsgSignalStrength msgSignalStrength = new MsgSignalStrength(mMsgType, factoryTestString);
            sendMessageCallback(msgSignalStrength);
        } else if (factoryTestString.contains(FactoryCmdTag.TEMPERATURE_TAG.getTag())) {
            MsgTemperature msgTemperature = new MsgTemperature(mMsgType, factoryTestString);
            sendMessageCallback(msgTemperature);
        } else if (factoryTestString.contains(FactoryCmdTag.MIC_SOUND_TEST.getTag())) {
            if (mMsgType == MessageType.ANC_MIC_SOUND) {
                Log.i(TAG, "ANC_MIC_SOUND");
                MsgMicSoundTest msgMicSoundTest = new MsgMicSoundTest(mMsgType, factoryTestString);
                sendMessageCallback(msgMicSoundTest);
            } else if (mMsgType == MessageType.AMBIENT_MIC_SOUND) {
                Log.i(TAG, "AMBIENT_MIC_SOUND");
                MsgMicSoundTest msgMicSoundTest = new MsgMicSoundTest(mMsgType, factoryTestString);
                sendMessageCallback(msgMicSoundTest);
            }
        } else if (factoryTestString.contains(FactoryCmdTag.DIGITAL_HALL_IC.getTag())) {
            MsgDigitalHallIc msgMagneticSensor = new MsgDigitalHallIc(mMsgType, factoryTestString);
            sendMessageCallback(msgMagneticSensor);
        } else if (factoryTestString.contains(FactoryCmdTag.CRADLE_MOISTURE_DETECTION.getTag())) {
            MsgCradleMoistureDetection msgCradleMoistureDetection = new MsgCradleMoistureDetection(mMsgType, factoryTestString);
            sendMessageCallback(msgCradleMoistureDetection);
        } else if (factoryTestString.contains(FactoryCmdTag.COUPLING.getTag())) {
            MsgCoupling msgCoupling = new MsgCoupling(mMsgType, factoryTestString);
            sendMessageCallback(msgCoupling);
        } else if (factoryTestString.contains(FactoryCmdTag.DC_CAL.getTag())) {
            MsgDcCal msgDcCal = new MsgDcCal(mMsgType, factoryTestString);
            sendMessageCallback(msgDcCal);
        }  else if (factoryTestString.contains(FactoryCmdTag.ACCELEROMETER.getTag())) {
            MsgAccelerometer msgAccelerometer = new MsgAccelerometer(mMsgType, factoryTestString);
            sendMessageCallback(msgAccelerometer);
        }  else if (factoryTestString.contains(FactoryCmdTag.TEST_NV_READ.getTag())) {
            MsgTestNv msgTestNvMode = new MsgTestNv(mMsgType, factoryTestString);
            sendMessageCallback(msgTestNvMode);
        }  else if (factoryTestString.contains(FactoryCmdTag.TEST_NV_WRITE_P.getTag())) {
            MsgTestNv msgTestNvMode = new MsgTestNv(mMsgType, factoryTestString);
            sendMessageCallback(msgTestNvMode);
        }  else if (factoryTestString.contains(FactoryCmdTag.SKIN_TAG.getTag())) {
            MsgSkinSensor msgSkinSensor = new MsgSkinSensor(mMsgType, factoryTestString);
            sendMessageCallback(msgSkinSensor);
        } else if (factoryTestString.contains(FactoryCmdTag.READ_LED_BRIGHTNESS_TAG.getTag())) {
            MsgLedBrightnessRead msgLedBrightnessRead = new MsgLedBrightnessRead(mMsgType, factoryTestString);
            sendMessageCallback(msgLedBrightnessRead);
        } else if (factoryTestString.contains(FactoryCmdTag.WRITE_LED_BRIGHTNESS_TAG.getTag())) {
            MsgLedBrightnessWrite msgLedBrightnessWrite = new MsgLedBrightnessWrite(mMsgType, factoryTestString);
            sendMessageCallback(msgLedBrightnessWrite);
        }
    }

    /**
     * Receives the end position of a chunk; with a total of 4096, a chunk ending at 4096 or beyond
     * returns true.
     */
    private boolean checkAllLogTraceDone(int partialDataOffset){
        if(partialDataOffset >= mTotalSize) {
            Log.i(TAG, "checkAllLogTraceDone() : partialDataOffset : " + partialDataOffset + ", mTotalSize : " + mTotalSize);
            return true;
        }
        return false;
    }

    /**
     * Fills the list with the start offset of each of size chunks: size 3 with a maximum of 512
     * gives [0, 512, 1024].
     */
    private void makeOffsetList(int size, int partialMaxSize){
        mOffsetList.clear();
        for (int i=0; i < size; i++){
            mOffsetList.add(i, i*partialMaxSize);
        }
    }

    private void updateOffsetList(int offset) {
        if( !mOffsetList.isEmpty() ) {
            // Boxing with Integer.valueOf selects remove(Object), which removes the entry equal to
            // offset; passing the plain int would select remove(int) and remove by index.
            mOffsetList.remove(Integer.valueOf(offset));
        }
    }

    /**
     * Formats the current time in the device's default time zone and locale as yyyyMMdd_HHmmss.
     */
    private String getDumpTime(){
        long l_now = System.currentTimeMillis();
        String txt_Format = "yyyyMMdd_HHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(txt_Format, Locale.getDefault());
        return sdf.format(l_now);
    }

    /**
     * Returns the first offset still outstanding, or -1 once the list is empty. Because
     * makeOffsetList adds offsets in ascending order and removal keeps that order, this is the
     * lowest pending offset.
     */
    private int getRemainOffset(){
        if( !mOffsetList.isEmpty() ) {
            Iterator<Integer> it = mOffsetList.iterator();
            if(it.hasNext()) {
                return it.next();
            }
        }
        return -1;
    }

    /**
     * Returns the installed version code of the named package, or -1 when the lookup throws, for
     * example because the package is not installed.
     */
    private int getSamsungMembersVersion() {
        PackageInfo smInfo = null;
        try {
            smInfo = mContext.getPackageManager().getPackageInfo("com.samsung.android.app.budscstool", 0);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getSMPackageInfo() : error=" + e.toString());
        }

        if(smInfo!=null) {
            return smInfo.versionCode;
        } else {
            return -1;
        }
    }

    /**
     * Returns "/data" from API 30 upward regardless of version, and below that only when the
     * package's version meets the minimum for its API range; otherwise it returns the external
     * storage root. A missing package gives -1, which fails both version checks, so on API 29 it
     * falls back to external storage.
     */
    public String getSupportedStorageByCondition() {
        String dirPath = null;
        int version = getSamsungMembersVersion();
        Log.d(TAG, "samsungMembersVersion : " + version);
        if( (Build.VERSION.SDK_INT >= 28 && version >= SM_MIN_VERSION_CODE_POS)
            || ( Build.VERSION.SDK_INT <= 27 && version >= SM_MIN_VERSION_CODE_OOS) || Build.VERSION.SDK_INT >= 30 ) {
            dirPath = "/data";
        } else {
            dirPath = String.valueOf(Environment.getExternalStorageDirectory());
        }

        return dirPath;
    }

    /**
     * Passing false as ownerOnly grants each permission to all users, not just the owner; the
     * boolean results are ignored.
     */
    public void setFilePermissions(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

    /**
     * Sets targetPath before trying to create it, so writeFile still gets a path even when mkdirs
     * fails. Returns false only in that case, and an existing directory just has its permissions
     * set again.
     */
    private boolean makeDir(){
        String dirPath = getSupportedStorageByCondition();
        targetPath = dirPath + "/log/GearLog/Buds/";
        File fileTargetPath = new File(targetPath);

        if( !fileTargetPath.exists() ) {
            if( !fileTargetPath.mkdirs() ) {
                Log.d(TAG, "failed makeDir() : " + targetPath);
                return false;
            }
        }
        setFilePermissions(fileTargetPath);
        return true;
    }

    /**
     * A "log" directory inside the app's private files dir, created and given permissions only on
     * first use.
     */
    public String getInternalStoragePath(){
        File file = new File(mContext.getFilesDir(), "log");
        if(!file.exists()){
            file.mkdirs();
            setFilePermissions(file);
        }
        Log.d(TAG, "getInternalStoragePath : "+file.getAbsolutePath());
        return file.getAbsolutePath();

    }

    /**
     * From API 31 the file goes to the internal log directory; below that it goes to targetPath,
     * which the makeDir call at the top sets even if directory creation fails. createNewFile
     * returns false when the file already exists, so an existing file is never written to. An
     * IOException during creation is only printed, and writing is still attempted.
     */
    private boolean writeFile(byte[] data, String mac, String name){
        Log.d(TAG,"writeFile");

        if(!makeDir()) {
            Log.w(TAG, "failed make directory");
        }

        OutputStream outputStream = null;
        File file = null;
        if(Build.VERSION.SDK_INT >= 31){
            file = new File( getInternalStoragePath(), DEVICE_NAME + mac + "_" + name + ".dat" );

        } else {
            file = new File( targetPath+File.separator + DEVICE_NAME + mac + "_" + name + ".dat" );
        }

        try{
            if( !file.createNewFile() ) {
                return false;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        setFilePermissions(file);

        try{
            outputStream = new FileOutputStream(file, true);
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
            outputStream = null;
        }

        if( outputStream != null ) {
            try {
                outputStream.write(data);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
