/*
 * Runs a command channel to the FACM package over a local socket and returns each reply to the
 * listener registered under the caller's name. startFACMService broadcasts a start intent and
 * schedules a connection attempt on mFACMHandler, which reports failure or readiness to that
 * caller's listener. sendCommand queues a command and posts SEND_CMD; one worker thread drains the
 * queue, writing each command and blocking on a single read, and posts the reply back through the
 * handler. mResponseWait is shared by the worker and the handler, so at most one command is in
 * flight at a time. When stopFACMService removes the last listener, disableFACMService tears down
 * the queue, the thread, the socket and the pending messages.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connecting runs on the main looper, and writes and reads run on the command thread. Every
 * listener callback reaches the listener through mFACMHandler on the main looper.
 */
public class GdFACMManager {

    private final String TAG = "GdFACMManager";

    private final Context mContext;

    private final String FACM_PACKAGE_NAME = "com.samsung.android.aircommandmanager";
    private final String FACM_PERMISSION = "com.samsung.android.aircommandmanager.FACM_PERMISSION";

    /**
     * These are the handler's message codes. SEND_CMD and SEND_COMMAND_RESULT do not carry a
     * caller string in obj, while the other codes do (see isIncludedCallerCommand).
     */
    private final int SEND_COMMAND_RESULT = 1;
    private final int CONNECT_SOCKET = 2;
    private final int SEND_CMD = 3;
    private final int SEND_FAIL_REASON = 4;
    private final int SEND_READY_TO_USE_FACM = 5;

    /**
     * LocalSocketAddress built from a name alone uses the abstract namespace; connectSocket
     * connects to this address on every attempt.
     */
    private final LocalSocketAddress mContactSocket;
    private LocalSocket mLocalSocket;
    private OutputStream mOutputStream;
    /**
     * setInputOutput assigns both streams only after a successful connect, and
     * disconnectSocketFACM sets both to null.
     */
    private InputStream mInputStream;

    private final boolean mIsMaintenanceMode;
    private final boolean mIsSupportNoDispFACDesc;

    /**
     * It is volatile because the command thread sets it and the main-looper handler clears it.
     */
    private volatile boolean mResponseWait = false;
    /**
     * It is true only while the socket reports connected and both streams were obtained. cmdWrite
     * reads it to choose between writing the command and answering "NG" at once.
     */
    private boolean mIsConnecting = false;
    /**
     * It selects the delay before onFACMReady: 6000 ms on the first successful connection of this
     * instance and 1000 ms after that. disableFACMService does not reset it.
     */
    private boolean mIsFirstUse = true;

    /**
     * Listeners are looked up by caller when a message is delivered, so a caller removed before
     * its reply arrives gets no callback.
     */
    private final ConcurrentHashMap<String, OnFACMListener> mListenerMap = new ConcurrentHashMap<>();
    /**
     * Commands wait here in FIFO order. The queue is concurrent because sendCommand offers from
     * the caller's thread and the command thread polls.
     */
    private final Queue<MessageInfo> mCommandInfoQueue = new ConcurrentLinkedQueue<>();
    private Thread mCommandThread = null;

    /**
     * onFACMFailure receives NOT_ENABLED_FACM when the factory-mode property is empty and
     * FAIL_TO_CONNECT_SOCKET when the socket connection fails.
     */
    public interface OnFACMListener {
        int NOT_ENABLED_FACM = 0;
        int FAIL_TO_CONNECT_SOCKET = 1;
        int SUCCESS = -1;

        void onFACMFailure(int status);

        void onFACMReady();

        void onFACMCommandResult(String result, int reqCode);
    }

    /**
     * Repair mode and no-display support are read once here, so a package update after
     * construction is not noticed.
     */
    public GdFACMManager(Context context) {
        this.mContext = context;
        mContactSocket = new LocalSocketAddress("FACM_local");
        mIsMaintenanceMode = Utils.isDeviceUserRepairMode(context);

        mIsSupportNoDispFACDesc = isSupportNoDisplay(context);
        mIsFirstUse = true;
    }

    /**
     * A second call with the same caller replaces the earlier listener. Register before
     * startFACMService, because the handler drops caller messages that have no listener.
     */
    public void addOnFACMCommandListener(String caller, OnFACMListener listener) {
        mListenerMap.put(caller, listener);
    }

    /**
     * The property is written only when the installed FACM version passed isSupportNoDisplay; any
     * exception or error while setting it is printed and ignored.
     */
    public void setFlagNoFacmDesc(boolean isEnable) {
        if (mIsSupportNoDispFACDesc) {
            try {
                if (isEnable) {
                    Log.i(TAG, "try set prop [repaircal.facm.notidisable] 1");
                    GdSystemProperties.set("repaircal.facm.notidisable", "1");
                } else {
                    Log.i(TAG, "try set prop [repaircal.facm.notidisable] 0");
                    GdSystemProperties.set("repaircal.facm.notidisable", "0");
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "No Factory display mode not support!!");
        }
    }

    public void sendCommand(String caller, String cmd) {
        // This overload sends with request code 0.
        sendCommand(caller, cmd, 0);
    }

    /**
     * This can be called from any thread. Commands from all callers share one queue and are
     * written in the order they were offered, and each reply returns with the reqCode given here.
     */
    public void sendCommand(String caller, String cmd, int reqCode) {
        Log.i(TAG, "sendCommand caller : " + caller + ", requestCode : " +
                reqCode);

        MessageInfo info = new MessageInfo(caller, cmd, reqCode);

        if (!mCommandInfoQueue.offer(info)) {
            Log.e(TAG, "sendCommand fail to add command caller : " +
                    caller + ", cmd : " + cmd);
        }

        // Posting SEND_CMD starts the worker only if none is alive; a running worker picks this
        // command up on its next loop check.
        mFACMHandler.sendEmptyMessage(SEND_CMD);
    }

    /**
     * This returns early when the factory-mode property is non-empty. Otherwise it enables the
     * receiver if its state is neither ENABLED nor DEFAULT, and any failure is printed and
     * ignored.
     */
    public void enableFACMService() {
        Log.i(TAG, "enableFACMService");

        if (isEnabledFACM()) {
            Log.i(TAG, "Already enabled FACM receiver");
            return;
        }

        try {
            ComponentName mComponentName = new ComponentName(FACM_PACKAGE_NAME,
                    getFACMClassName());
            PackageManager mPackageManager = mContext.getPackageManager();

            if (mPackageManager.getComponentEnabledSetting(mComponentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                    mPackageManager.getComponentEnabledSetting(mComponentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                Log.i(TAG, "force enable FACM receiver");
                // Flag 0 omits DONT_KILL_APP, so the system may stop the FACM package's process
                // when the state changes.
                mPackageManager.setComponentEnabledSetting(mComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners and the queue are cleared first, so results already posted find no listener and
     * the worker loop sees an empty queue and ends. Interrupting the worker only cuts short a
     * setDelay sleep.
     */
    public void disableFACMService() {
        Log.i(TAG, "disableFACMService");

        if (!mListenerMap.isEmpty()) {
            mListenerMap.clear();
        }

        if (!mCommandInfoQueue.isEmpty()) {
            mCommandInfoQueue.clear();
        }

        if (mCommandThread != null) {
            if (mCommandThread.isAlive()) {
                mCommandThread.interrupt();
            }
            mCommandThread = null;
        }

        disconnectSocketFACM();
        setFlagNoFacmDesc(false);
        mFACMHandler.removeMessages(SEND_COMMAND_RESULT);
        mFACMHandler.removeMessages(CONNECT_SOCKET);
        mFACMHandler.removeMessages(SEND_CMD);
        mFACMHandler.removeCallbacks(null);

        // This is reset last so that a command sent after restarting is not blocked by a reply
        // that never came.
        mResponseWait = false;
    }

    /**
     * The start broadcast is sent only when not connected, but CONNECT_SOCKET is always scheduled
     * 1000 ms later. A second call while connected skips the connect and reports onFACMReady again
     * after 1000 ms.
     */
    public void startFACMService(String caller) {
        Log.i(TAG, "startFACMService");

        // Socket Connection
        if (!mIsConnecting) {
            sendFACMStart();
        } else {
            Log.i(TAG, "Already connected.");
        }

        sendHandlerMessage(caller, CONNECT_SOCKET, -1, 1000L);
    }

    public void stopFACMService(String caller) {
        // disableFACMService runs only once the last caller has left.
        mListenerMap.remove(caller);
        Log.i(TAG, "stopFACMService() - mListenerMap is empty : "
                + mListenerMap.isEmpty());

        if (mListenerMap.isEmpty()) {
            disableFACMService();
        }
    }

    /**
     * The caller goes in obj, and handleMessage casts it back to String for the codes that
     * isIncludedCallerCommand accepts.
     */
    private void sendHandlerMessage(String caller, int what, int arg1,
                                    long delayMillis) {
        Message message = mFACMHandler.obtainMessage();

        message.what = what;
        message.arg1 = arg1;
        message.obj = caller;

        mFACMHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * The caller travels inside MessageInfo, because SEND_COMMAND_RESULT's obj is not a plain
     * caller string.
     */
    private void sendCommandResult(String callerDiag, String resultCmd, int reqCode) {
        MessageInfo info = new MessageInfo(callerDiag, resultCmd, reqCode);

        Message msg = mFACMHandler.obtainMessage();

        msg.what = SEND_COMMAND_RESULT;
        msg.obj = info;

        mFACMHandler.sendMessage(msg);
    }

    /**
     * Thread.sleep clears the interrupt status when it throws, so after an interrupt the calling
     * code simply goes on.
     */
    private void setDelay(long delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-empty value of sys.factory.facm_mode counts as enabled. An exception or error while
     * reading it, for example from a null value, yields false.
     */
    private boolean isEnabledFACM() {
        try {
            String facmMode = GdSystemProperties.get("sys.factory.facm_mode");
            Log.i(TAG, " isEnableFACM = " + facmMode);
            boolean isEnabled = !facmMode.contentEquals("");
            Log.i(TAG, " isEnabled = " + isEnabled);
            return isEnabled;
        } catch (Exception e) {
            Log.i(TAG, " Exception : " + e.getMessage());
        } catch (Error e) {
            Log.i(TAG, " Error : " + e.getMessage());
        }
        return false;
    }

    /**
     * This builds the full receiver class name from the installed package version. If the lookup
     * fails, versionCode stays 0 and the older class path is used: 210300000 or more gives
     * ".Receiver.AirCmdBroadcastReceiver", and 0 gives
     * ".AirCommandManager.AirCmdBroadcastReceiver".
     */
    private String getFACMClassName() {
        PackageManager pm = mContext.getPackageManager();
        String facmClassName = "";
        long versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(FACM_PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pi.getLongVersionCode();
            } else {
                versionCode = (long) pi.versionCode;
            }
        } catch (Exception e) {
            Log.i(TAG, "getFACMClassName() ] Exception : " + e.getMessage());
        }

        Log.i(TAG, "getFACMClassName() ] versionCode : " + versionCode);

        if (versionCode >= 210300000) {
            facmClassName = ".Receiver.AirCmdBroadcastReceiver";
        } else {
            facmClassName = ".AirCommandManager.AirCmdBroadcastReceiver";
        }

        Log.i(TAG, "getFACMClassName() ] class name : " + facmClassName);
        return FACM_PACKAGE_NAME + facmClassName;
    }

    /**
     * This runs on the main looper and blocks it for about 1.5 s of sleeps in connectSocketFACM
     * and connectSocket. The outcome reaches the caller's listener only through the handler.
     */
    private void startFACMThroughSocket(String caller) {
        // connect socket
        connectSocketFACM();

        if (!mIsConnecting) {
            Log.e(TAG, "startFACMThroughSocket() - fail to connect socket");
            sendHandlerMessage(caller, SEND_FAIL_REASON, OnFACMListener.FAIL_TO_CONNECT_SOCKET, 0L);
        } else {
            Log.i(TAG, "startFACMThroughSocket() - connected socket");
            // For example, the first success waits 6000 ms before onFACMReady and later successes
            // wait 1000 ms.
            final long delay = mIsFirstUse ? 6000L : 1000L;

            mIsFirstUse = false;
            sendHandlerMessage(caller, SEND_READY_TO_USE_FACM, -1, delay);
        }
    }

    /**
     * The broadcast goes to the current user. In repair mode on N or later it is also sent to the
     * user of uid 0, so a FACM instance there can open its socket.
     */
    private void startLocalSocket() {
        Log.i(TAG, "START_LOCAL_SOCKET");
        Intent startLocalSocket = new Intent(
                "com.samsung.android.aircommandmanager.START_LOCAL_SOCKET");
        mContext.sendBroadcast(startLocalSocket, FACM_PERMISSION);

        if (mIsMaintenanceMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "repair mode. send START_LOCAL_SOCKET intent for user id 0 ");
                mContext.sendBroadcastAsUser(startLocalSocket,
                        UserHandle.getUserHandleForUid(0), FACM_PERMISSION);
            } else {
                Log.e(TAG, "repair mode. can not send START_LOCAL_SOCKET intent for user id 0 before N OS");
            }
        }
    }

    /**
     * The explicit broadcast names the versioned receiver class. If building or sending it throws,
     * the same action is broadcast without a component.
     */
    private void sendFACMStart() {
        Log.i(TAG, "sendFACMStart()");
        Intent mIntent;
        try {
            ComponentName mComponentName = new ComponentName(FACM_PACKAGE_NAME,
                    getFACMClassName());
            mIntent = new Intent("com.sec.android.facm.FACM_START");
            mIntent.setComponent(mComponentName);
            // Let background receivers get the broadcast
            mIntent.addFlags(16777216);
            mContext.sendBroadcast(mIntent, FACM_PERMISSION);
        } catch (Exception | Error e) {
            Log.i(TAG, "legacy method");
            mIntent = new Intent("com.sec.android.facm.FACM_START");
            mIntent.addFlags(16777216);
            mContext.sendBroadcast(mIntent, FACM_PERMISSION);
        }
    }

    /**
     * The steps run in order: ask FACM to open its socket, wait 500 ms for it to listen, connect,
     * and then take the streams. A failure at any step leaves mIsConnecting false.
     */
    private void connectSocketFACM() {
        Log.i(TAG, "connectSocketFACM");

        if (!mIsConnecting) {
            startLocalSocket();
            setDelay(500L);
            // Try to connect
            connectSocket();
            // Check Connection - get IO stream
            setInputOutput();
        } else {
            Log.i(TAG, "Already socket connecting now");
        }
    }

    /**
     * The stop broadcasts are sent even when no socket is open. mIsConnecting ends false whatever
     * happens when closing.
     */
    private void disconnectSocketFACM() {
        Log.i(TAG, "disconnectSocketFACM");

        Log.i(TAG, "STOP_LOCAL_SOCKET");
        Intent stopLocalSocket = new Intent(
                "com.samsung.android.aircommandmanager.STOP_LOCAL_SOCKET");
        mContext.sendBroadcast(stopLocalSocket, FACM_PERMISSION);

        if (mIsMaintenanceMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "repair mode. send STOP_LOCAL_SOCKET intent for user id 0 ");
                mContext.sendBroadcastAsUser(stopLocalSocket,
                        UserHandle.getUserHandleForUid(0), FACM_PERMISSION);
            } else {
                Log.e(TAG, "repair mode. can not send STOP_LOCAL_SOCKET intent for user id 0 before N OS");
            }
        }
        // The streams are closed before the socket, and each reference is set to null so a later
        // connect starts fresh.
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }

            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }

            if (mLocalSocket != null) {
                mLocalSocket.close();
                mLocalSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "STOP_MONITORING");
        Intent stopCommand = new Intent(
                "com.samsung.android.aircommandmanager.STOP_MONITORING");
        mContext.sendBroadcast(stopCommand, FACM_PERMISSION);

        mIsConnecting = false;
    }

    /**
     * If either stream cannot be obtained, the connection is marked down, so cmdWrite will answer
     * "NG" rather than use a null stream.
     */
    private void setInputOutput() {
        if (mIsConnecting) {
            try {
                // Set outputStream about the socket
                mOutputStream = mLocalSocket.getOutputStream();

                // Set inputStream about the socket
                mInputStream = mLocalSocket.getInputStream();
                Log.i(TAG, "connectSocket() - Success LocalSocket Input/Output stream");

            } catch (IOException e) {
                Log.e(TAG, "connectSocket() stream - IOException = " + e);
                mIsConnecting = false;
            }
        }
    }

    /**
     * A new LocalSocket is created on each call. A connect exception is only logged, the result
     * comes from isConnected(), and a socket that did not connect is closed.
     */
    private void connectSocket() {
        Log.i(TAG, "connectSocket() start");
        mLocalSocket = new LocalSocket();

        try {
            if (!mIsConnecting) {
                Log.i(TAG, "LocalSocket try to connect");
                mLocalSocket.connect(mContactSocket);

                setDelay(1000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "connectSocket() socket connected - Exception = " + e.getMessage());
        }
        mIsConnecting = mLocalSocket.isConnected();
        Log.i(TAG, "connectSocket() - mIsConnecting : " + mIsConnecting);
        if (!mIsConnecting) {
            try {
                mLocalSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one worker runs at a time. If one is alive, it will find the new command, because it
     * checks the queue on every pass.
     */
    private void sendATCmd() {
        Log.i(TAG, "start sendATCmd CommandInfoQueue.isEmpty() - " +
                mCommandInfoQueue.isEmpty());
        if (mCommandThread != null && mCommandThread.isAlive()) {
            Log.i(TAG, "Already CommandThread is running... ");
            return;
        }

        mCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mCommandInfoQueue.isEmpty()) {

                    // While a reply is still being delivered, the worker rechecks every 500 ms;
                    // the handler clears the flag after the listener runs.
                    if (mResponseWait) {
                        Log.i(TAG, "ResponseWait : " + mResponseWait);
                        setDelay(500L);
                        continue;
                    }

                    MessageInfo mMessageInfo = mCommandInfoQueue.poll();

                    // A null here means disableFACMService emptied the queue after the isEmpty
                    // check.
                    if (mMessageInfo == null) {
                        break;
                    }

                    // The flag is set before writing and cleared only after the result callback,
                    // so the next command waits until the listener has seen this reply.
                    mResponseWait = true;
                    Log.i(TAG, "sendATCmd() - Cur User : " + mMessageInfo.getCaller() +
                            ", isConnected : " + (mLocalSocket != null && mLocalSocket.isConnected()));
                    // Write data
                    cmdWrite(mMessageInfo.getCaller(), mMessageInfo.getMessage(),
                            mMessageInfo.getRequestCode());
                }

                Log.i(TAG, "End CommandThread");

            }
        });
        mCommandThread.start();
    }

    /**
     * The command is written as UTF-8 bytes with nothing appended, and the next read is taken as
     * its reply.
     */
    private void cmdWrite(String caller, String atCmd, int reqCode) {
        byte[] writeData = atCmd.getBytes(StandardCharsets.UTF_8);

        // Any exception, including a missing stream, is turned into an "NG" result so that
        // mResponseWait gets cleared and the queue keeps moving.
        try {
            // When not connected, the command is answered with "NG" so the queue keeps moving.
            if (mIsConnecting) {
                mOutputStream.write(writeData);
                Log.i(TAG, "cmdWrite() Write data");
                // Read data
                receiveResult(caller, reqCode);
            } else {
                Log.i(TAG, "cmdWrite() - Socket not connected");
                sendCommandResult(caller, "NG", reqCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "cmdWrite() - Exception = " + e);
            sendCommandResult(caller, "NG", reqCode);
        }
    }

    /**
     * The reply is whatever one read returns, up to 30000 bytes, and this call blocks until data
     * or end of stream arrives. End of stream gives "NG".
     */
    private void receiveResult(String caller, int reqCode) {
        StringBuilder dataBuffer = new StringBuilder(30000);
        byte[] readData = new byte[30000];

        try {
            Log.i(TAG, "receiveResult() Waiting read data");
            int readByte = mInputStream.read(readData);

            if (readByte != -1) {
                byte[] tmpChar = new byte[readByte];
                System.arraycopy(readData, 0, tmpChar, 0, readByte);

                // A reply whose last byte is 126 is sent as uppercase hex of every byte; for
                // example, bytes 0x41 0x7E become "417E". Any other reply is decoded as UTF-8.
                if (tmpChar[readByte - 1] == 126) { //~
                    for (int i = 0; i < readByte; i++) {
                        dataBuffer.append(String.format("%02X", tmpChar[i]));
                    }
                } else {
                    dataBuffer.append(new String(readData, 0, readByte,
                            StandardCharsets.UTF_8));
                    dataBuffer.trimToSize();
                }
                Log.i(TAG, "receiveResult() dataBuffer: " + dataBuffer +
                        " / Length : " + dataBuffer.length());
            } else {
                Log.e(TAG, "receiveResult() Failed - reading data from Stream");
                dataBuffer.append("NG");
            }

            sendCommandResult(caller, dataBuffer.toString(), reqCode);
        } catch (IOException e) {
            e.printStackTrace();
            sendCommandResult(caller, "NG", reqCode);
        }
    }

    /**
     * The FACM package must report versionCode 151800000 or more. A missing package or any other
     * failure yields false.
     */
    private boolean isSupportNoDisplay(Context context) {
        boolean supportNoDisplay = false;

        try {
            PackageManager pm = context.getPackageManager();
            int versionCode = pm.getPackageInfo(FACM_PACKAGE_NAME,
                    PackageManager.GET_META_DATA).versionCode;
            String versionName = pm.getPackageInfo(FACM_PACKAGE_NAME,
                    PackageManager.GET_ACTIVITIES).versionName;

            Log.i(TAG, "versionCode :" + versionCode + " versionName :"
                    + versionName);

            if (151800000 <= versionCode)
            {
                Log.i(TAG, "support FACM No display mode");
                supportNoDisplay = true;
            }

        } catch (Exception | Error e) {
            Log.e(TAG, "isSupportNoDisplay() ] e : " + e.getMessage());
        }
        return supportNoDisplay;
    }

    /**
     * These codes carry the caller string in obj and need a registered listener before they are
     * handled.
     */
    private boolean isIncludedCallerCommand(int what) {
        return (what != SEND_CMD && what != SEND_COMMAND_RESULT);
    }

    /**
     * Messages for a caller with no registered listener are logged and dropped.
     */
    private final Handler mFACMHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "FACMHandler() : " + msg.what);
            OnFACMListener listener = null;
            String caller = "";

            if (isIncludedCallerCommand(msg.what)) {
                caller = (String) msg.obj;
                listener = mListenerMap.get(caller);
                if (listener == null) {
                    Log.e(TAG, "FACM listener is null, caller : " + caller);
                    return;
                }
            }

            switch (msg.what) {
                case SEND_COMMAND_RESULT:
                    MessageInfo info = (MessageInfo) msg.obj;
                    String callerDiag = info.getCaller();

                    Log.i(TAG, "mFACMHandler : SEND_COMMAND_RESULT, callerDiag : " + callerDiag);

                    OnFACMListener lis = mListenerMap.get(callerDiag);
                    try {
                        if (lis != null) {
                            lis.onFACMCommandResult(info.getMessage(), info.getRequestCode());
                        } else {
                            Log.e(TAG, "FACM listener is null, caller : " + callerDiag);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onFACMCommandResult Exception : " + e.getMessage());
                    } finally {
                        // This is cleared in finally so that an exception thrown by a listener
                        // cannot stall the command thread.
                        mResponseWait = false;
                    }
                    break;
                case CONNECT_SOCKET:
                    // When the property is empty, the receiver is enabled and NOT_ENABLED_FACM is
                    // reported; no connection retry is scheduled here.
                    if (!isEnabledFACM()) {
                        enableFACMService();
                        Log.i(TAG, "not enable FACM");
                        sendHandlerMessage(caller, SEND_FAIL_REASON, OnFACMListener.NOT_ENABLED_FACM, 0L);
                    } else {
                        startFACMThroughSocket(caller);
                    }
                    break;
                case SEND_CMD:
                    sendATCmd();
                    break;
                case SEND_FAIL_REASON:
                    listener.onFACMFailure(msg.arg1);
                    break;
                case SEND_READY_TO_USE_FACM:
                    listener.onFACMReady();
                    break;
            }
        }
    };

    /**
     * This holds a caller, a command or reply text, and a request code. The fields are final and
     * set only in the constructor.
     */
    private static class MessageInfo {
        private final String mCaller;
        private final String mMessage;
        private final int mRequestCode;

        public MessageInfo(String caller, String message, int requestCode) {
            mCaller = caller;
            mMessage = message;
            mRequestCode = requestCode;
        }

        public String getCaller() {
            return mCaller;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getRequestCode() {
            return mRequestCode;
        }

    }
}
