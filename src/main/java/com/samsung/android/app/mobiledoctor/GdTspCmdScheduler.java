/*
 * Serialises touch-screen commands so only one is in flight at a time. Each request is queued,
 * written to a sysfs cmd node through an echo in sh, and the cmd_result node is polled until its
 * text contains the command; that text then goes to the caller's listener. All steps run on a
 * main-looper Handler. SEND_CMD starts the next queued command unless a response is awaited, and
 * CHECK_RESULT polls, retries, then clears the wait flag and schedules the next SEND_CMD. Callers
 * must register a listener with setOnTspCommandListener before requesting, because a queued
 * command whose caller has no listener is skipped when reached.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.samsung.android.compat.SemCompat;

public class GdTspCmdScheduler {

    public interface OnTspResponseListener {
        void onTspResponseCompleted(String response, boolean isSupportNewTspNode);
    }

    private final String TAG = "GdTspCmdScheduler";
    private final Context mContext;
    /**
     * Maps a caller key to its listener. A caller's presence here decides whether its queued
     * commands run and whether results are delivered.
     */
    private final ConcurrentHashMap<String, OnTspResponseListener> mListenersMap = new ConcurrentHashMap<>();
    /**
     * Set when a command is written and cleared once its result check ends. While it is true,
     * SEND_CMD messages do nothing.
     */
    private boolean mResponseWait;
    private final Queue<CommandInfo> mCommandInfoQueue = new ConcurrentLinkedQueue<>();
    private final boolean mIsSupportNewTspNode;
    private final int SEND_CMD = 1, CHECK_RESULT = 2;
    private final long CMD_INTERVAL = 100, RESULT_INTERVAL = 150;
    /**
     * Number of failed result polls for the command in flight, reset each time a new command
     * starts.
     */
    private int mReCheckCount;
    private final Handler mTspCmdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SEND_CMD:
                    executeTspCommand();
                    break;
                case CHECK_RESULT:
                    CommandInfo info = (CommandInfo) msg.obj;
                    boolean isChecked = checkResult(info);
                    // Trace: the first check runs with count 0, and each failure while count <= 5
                    // increments it and polls again 150 ms later. The failure seen at count 6 is
                    // the seventh poll, about 1050 ms after the write, and ends with
                    // "ERROR_RESULT".
                    if (!isChecked && mReCheckCount <= 5) {
                        mReCheckCount++;
                        sendCheckResultHandlerMessage(info);
                    } else {
                        if (!isChecked && mReCheckCount > 5) {
                            Log.i(TAG, "Fail to get result, ReCheckCount is over 5.");
                            sendResponse(info.getCaller(), "ERROR_RESULT");
                        }
                        // Reached on success as well as on giving up, so the wait flag is always
                        // cleared after a command's last check.
                        mReCheckCount = 0;

                        mResponseWait = false;
                        // Requests posted while waiting may leave SEND_CMD messages pending.
                        // Removing them leaves exactly one follow-up to pull the next command.
                        if (hasMessages(SEND_CMD))
                            removeMessages(SEND_CMD);

                        Log.i(TAG, "check next cmd");
                        // Each finished command schedules the next step, so the queue drains one
                        // command at a time until executeTspCommand finds it empty.
                        sendEmptyMessageDelayed(SEND_CMD, CMD_INTERVAL);
                    }
                    break;
            }
        }
    };

    public GdTspCmdScheduler(Context context) {
        mContext = context;
        mListenersMap.clear();
        mCommandInfoQueue.clear();
        mResponseWait = false;
        mReCheckCount = 0;

        String isSupportNewTspNode = Utils.readOneLine("/sys/class/sec/tsp1/support_feature");
        // Non-empty content in the tsp1 feature node selects the tsp1/tsp2 command nodes.
        // Otherwise the single tsp node is used.
        mIsSupportNewTspNode = !isSupportNewTspNode.isEmpty();

        Log.i(TAG, "GdTspCmdScheduler() ] new tsp node support :  " + mIsSupportNewTspNode);
    }

    /**
     * Drops queued commands, listeners and pending messages. An in-flight result check is
     * cancelled, so no response is sent for it.
     */
    public void clearTspCmdScheduler() {
        Log.i(TAG, "clearTspCmdScheduler");
        mResponseWait = false;
        if (!mListenersMap.isEmpty())
            mListenersMap.clear();

        if (!mCommandInfoQueue.isEmpty())
            mCommandInfoQueue.clear();

        mTspCmdHandler.removeMessages(SEND_CMD);
        mTspCmdHandler.removeMessages(CHECK_RESULT);
    }

    public boolean isSubDisplay() {
        // True only when the display device type equals 5, which makes commands and result reads
        // use the tsp2 nodes on the new layout.
        return SemCompat.semDisplayDeviceType(mContext.getResources().getConfiguration()) == 5;
    }

    public void setOnTspCommandListener(String caller, OnTspResponseListener listener) {
        mListenersMap.put(caller, listener);
        Log.i(TAG, "setOnTspCommandListener() ] add DiagCode : " + caller);
    }

    /**
     * Removing a caller makes its queued commands skip and stops delivery of its pending result,
     * since sendResponse finds no listener.
     */
    public void cancelTspCommand(String caller) {
        if (!mListenersMap.isEmpty()) {
            mListenersMap.remove(caller);
            Log.i(TAG, "cancelTspCommand() ] remove DiagCode : " + caller);
        }
    }

    /**
     * The display is sampled now and baked into the command path. Every request also posts its own
     * SEND_CMD 100 ms later, which is harmless while another command is in flight.
     */
    public void requestTspCommand(String caller, String cmd) {

        CommandInfo info = new CommandInfo(caller, cmd, mIsSupportNewTspNode, isSubDisplay());

        if (!mCommandInfoQueue.offer(info)) {
            Log.e(TAG, "requestTspCommand() ] fail to add command caller : " + caller + ", cmd : " + cmd);
            return;
        }

        mTspCmdHandler.sendEmptyMessageDelayed(SEND_CMD, CMD_INTERVAL);
    }

    private static class CommandInfo {
        private final String mCaller;
        private final String mCheckResultValue;
        private final String[] mCmd;

        public CommandInfo(String caller, String cmd, boolean isSupportNewTspNode, boolean isSubDisplay) {
            mCaller = caller;

            // Example: cmd "abc" on the new layout with the main display runs sh -c "echo abc >
            // /sys/class/sec/tsp1/cmd". The command text is inserted into the shell line
            // unchanged.
            mCmd = new String[]{"sh", "-c",
                    "echo "
                            + cmd
                            + (isSupportNewTspNode
                            ? (
                            isSubDisplay
                                    ? " > /sys/class/sec/tsp2/cmd"
                                    : " > /sys/class/sec/tsp1/cmd"
                    )
                            : " > /sys/class/sec/tsp/cmd"
                    )
            };
            // A result counts as this command's only when the result text contains the raw command
            // string.
            mCheckResultValue = cmd;
        }

        public String getCaller() {
            return mCaller;
        }

        public String[] getCommand() {
            return mCmd;
        }

        public String getCheckResultValue() {
            return mCheckResultValue;
        }
    }

    private void sendCheckResultHandlerMessage(CommandInfo info) {

        final Message message = mTspCmdHandler.obtainMessage();
        message.what = CHECK_RESULT;
        message.obj = info;
        mTspCmdHandler.sendMessageDelayed(message, RESULT_INTERVAL);

    }

    private void executeTspCommand() {

        boolean isEmptyQueue = mCommandInfoQueue.isEmpty();
        Log.i(TAG, "executeTspCommand() ] CommandInfoQueue.isEmpty() - " + isEmptyQueue + ", Waiting response : " + mResponseWait);

        if (!mResponseWait && !isEmptyQueue) {
            CommandInfo info = mCommandInfoQueue.poll();

            if (info != null) {

                // Skips commands whose caller has no listener, polling until a registered caller
                // is found or the queue runs dry. In the second case the wait flag stays false.
                while (!isValidCmd(info.getCaller())) {
                    Log.i(TAG, "invalid caller - " + info.getCaller() + ", cmd - " + Arrays.toString(info.getCommand()));
                    if (mCommandInfoQueue.isEmpty()) {
                        Log.i(TAG, "Empty command Queue, finish (in check valid)");
                        return;
                    }

                    info = mCommandInfoQueue.poll();
                    if (info == null) {
                        Log.i(TAG, "Command is null (in check valid)");
                        return;
                    }
                }

                mReCheckCount = 0;
                mResponseWait = true;

                Log.i(TAG, "executeTspCommand() ] executeCmd cmd - " + Arrays.toString(info.getCommand()) + ", caller - " + info.getCaller());
                // The write's output is ignored. Success is judged only by polling the result
                // node.
                Utils.shellCommand(info.getCommand());
                // The first poll happens 150 ms after the write.
                sendCheckResultHandlerMessage(info);
            } else {
                Log.i(TAG, "Command is null");
            }
        } else {
            if (!isEmptyQueue)
                Log.i(TAG, "Waiting previous command");
            else
                Log.i(TAG, "Empty command Queue, finish");
        }
    }

    private boolean isValidCmd(String caller) {
        return mListenersMap.containsKey(caller);
    }

    private void sendResponse(String caller, String result) {
        // A null caller would make the ConcurrentHashMap lookup throw, so it returns early.
        if (caller == null) {
            Log.i(TAG, "sendResponse() ] caller is null");
            return;
        }
        OnTspResponseListener listener = mListenersMap.get(caller);

        if (listener != null) {
            Log.i(TAG, "sendResponse() ] response to caller : " + caller + " / result : " + result);
            listener.onTspResponseCompleted(result, mIsSupportNewTspNode);
        } else {
            Log.i(TAG, "sendResponse() ] listener is null, caller : " + caller);
        }
    }

    private boolean checkResult(CommandInfo info) {
        String checkCmd = info.getCheckResultValue();
        Log.i(TAG, "checkResult() ] check cmd str : " + checkCmd);
        // On the new layout the display is checked again here rather than taken from the
        // CommandInfo.
        String cmd = (mIsSupportNewTspNode ? getNewTspFilePath() : "cat /sys/class/sec/tsp/cmd_result");

        Log.i(TAG, "checkResult() ] cmd : " + cmd);

        String result = Utils.shellCommand(cmd);
        Log.i(TAG, "checkResult() ] result : " + result);

        // Empty or null output counts as not ready, which leads to a retry rather than an error.
        if (TextUtils.isEmpty(result)) {
            Log.i(TAG, "checkResult() ] result is empty - false");
            return false;
        }

        // Example: command "abc" with result "abc:OK" matches, and the listener receives the whole
        // "abc:OK" string.
        if (result.contains(checkCmd)) {
            Log.i(TAG, "checkResult() ] success to get result");
            sendResponse(info.getCaller(), result);
            return true;
        } else {
            Log.i(TAG, "checkResult() ] fail");
            return false;
        }

    }

    private String getNewTspFilePath() {
        // Example: on a sub display this yields "cat /sys/class/sec/tsp2/cmd_result", otherwise
        // the tsp1 path.
        return "cat /sys/class/sec/tsp/cmd_result".replace("/tsp/", (isSubDisplay() ? "/tsp2/" : "/tsp1/"));
    }
}
