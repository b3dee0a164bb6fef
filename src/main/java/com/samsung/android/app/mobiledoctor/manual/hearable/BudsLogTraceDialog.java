/*
 * Runs a dialog-styled activity that pulls trace logs from both earbuds over the hearable SPP link
 * and hands them to BudsLogManager for parsing. Once DiagnosticsService connects, it takes the
 * HearableManager and registers mSppListener. If a device is connected, it opens a log session
 * after a 5 second delay or after the factory hidden mode reply. Replies then drive each step:
 * session open requests a trace start, trace start picks a side, data moves the progress bar, and
 * complete stores that side's log. With both sides stored it closes the session, parses and
 * finishes with RESULT_OK; otherwise it requests a role switch, retried through mTimeHandler.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceComplete;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceData;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceStart;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;

import java.util.HashMap;
import java.util.Map;

public class BudsLogTraceDialog extends Activity {

    /**
     * The tag is BUDS_TAG plus the simple class name, giving GDBUDS_BudsLogTraceDialog.
     */
    private static final String TAG = Constants.BUDS_TAG + BudsLogTraceDialog.class.getSimpleName();
    private HearableManager hearableManager = null;

    private final int OPEN_SESSION_NO_RESPONSE_TIMEOUT = 8000;
    private final int NO_RESPONSE_TIMEOUT = 1000;

    /**
     * Message codes for mTimeHandler: LOG_SESSION_OPEN_TIMEOUT only logs in handleMessage, while
     * LOG_TRACE_ROLE_SWITCH_TIMEOUT drives the role switch retries.
     */
    private final int LOG_SESSION_OPEN_TIMEOUT = 1;
    private final int LOG_SESSION_CLOSE_TIMEOUT = 2;
    private final int LOG_TRACE_ROLE_SWITCH_TIMEOUT = 3;
    private final int LOG_TRACE_DATA_DONE_TIMEOUT = 4;
    protected DiagnosticsService.LocalBinder mDiagnosticsService;
    private Status mStatus;

    private ProgressBar mProgressBar;
    private TextView mDeviceTypeTextView;
    /**
     * Total size from the last LOG_TRACE_START, held as a double so the progress division is done
     * in floating point.
     */
    private double mMaxTraceDataSize;
    /**
     * Finished logs keyed by side; a repeat completion for the same side overwrites its entry, so
     * only having both LEFT and RIGHT keys ends the transfer.
     */
    private Map<BudsLogManager.DeviceType, String> mTraceLogData;
    /**
     * Side currently being received, set by LOG_TRACE_START and used as the map key when
     * LOG_TRACE_COMPLETE arrives; null until the first start.
     */
    private BudsLogManager.DeviceType mDeviceType;
    /**
     * Created with mTimeHandler only once the service connects, so it is null before then.
     */
    private WaitTimer mResponseTimer;
    private static final int NO_ROLE_SWITCH_TIMEOUT = 10000;
    private static final int PE_TRANSMISSION_SPEED = 3000;

    private enum Status {
        DISCONENCTED, READY, RUNNING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buds_log_trace_dialog);
        setFinishOnTouchOutside(false);

        Log.i(TAG, "onCreate()");

        // Flags of 0 leave out BIND_AUTO_CREATE, so the bind does not create DiagnosticsService
        // itself; a false return ends the activity at once.
        boolean bind = bindService(
                new Intent(this, DiagnosticsService.class), mDiagnosticsServiceConnection, 0);
        if (!bind) {
            Log.e(TAG, "fail to bind DiagnosticsService. finished.");
            finish();
        }

    }

    private final ServiceConnection mDiagnosticsServiceConnection = new ServiceConnection() {

        @Override
        public void onBindingDied(ComponentName name) {
            // Dropping the binder here leaves the activity open, unlike onServiceDisconnected,
            // which finishes it.
            mDiagnosticsService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            mDiagnosticsService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            hearableManager = mDiagnosticsService.getHearableManager();
            // Registered before any request is sent, so the replies to the requests below reach
            // mSppListener.
            hearableManager.registerSppMessageListener(mSppListener);
            mResponseTimer = new WaitTimer(mTimeHandler);
            mResponseTimer.reset();

            // Reset on each connection so progress, the stored logs and the current side start
            // empty.
            mMaxTraceDataSize = 0;
            mStatus = Status.DISCONENCTED;
            mTraceLogData = new HashMap<>();
            mDeviceType = null;

            mProgressBar = findViewById(R.id.progress);
            mProgressBar.setProgress(0);

            mDeviceTypeTextView = (TextView) findViewById(R.id.textViewDeviceType);

            // When not connected, BT_STATUS_CONNECTED later resumes the same open-session path.
            if (hearableManager.isConnected()) {
                updateTestStep(Status.RUNNING);
                if (hearableManager.isFactoryHiddenModeOff()) {
                    // Sends LOG_SESSION_OPEN after a 5 second pause, posted so that the main thread
                    // is not blocked. The hidden-mode reply and the reconnect paths use the same pause.
                    mTimeHandler.postDelayed(mOpenLogSession, 5000);
                } else {
                    // The FACTORY_HIDDEN_MODE_OFF reply in onSppMessage continues by posting
                    // mOpenLogSession.
                    hearableManager.requestFactoryHiddenModeOff();
                }
            } else {
                updateTestStep(Status.DISCONENCTED);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDiagnosticsService = null;
            finish();
        }
    };

    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {

            if (receivedMsgInfo == null) {
                Log.i(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_OFF:
                    Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF");
                    updateTestStep(Status.READY);
                    mTimeHandler.postDelayed(mOpenLogSession, 5000);
                    break;
                case LOG_SESSION_OPEN:
                    Log.i(TAG, "LOG_SESSION_OPEN");
                    // Clearing here drops logs from any earlier run before the first side is
                    // requested.
                    mTraceLogData.clear();
                    hearableManager.sendSppMessage(MessageType.LOG_TRACE_START);
                    break;
                case LOG_SESSION_CLOSE:
                    Log.i(TAG, "LOG_SESSION_CLOSE");
                    mResponseTimer.reset();
                    break;

                case LOG_TRACE_START:
                    // The cast expects a LOG_TRACE_START message to be a MsgLogTraceStart; any
                    // other type throws ClassCastException.
                    MsgLogTraceStart msgLogTraceStart = (MsgLogTraceStart) receivedMsgInfo;
                    Log.i(TAG, msgLogTraceStart.msgType.getName());
                    // A side has started sending, so a pending role switch has worked: stop its retries.
                    mResponseTimer.reset();
                    mMaxTraceDataSize = msgLogTraceStart.dataSize;

                    // A deviceType above 0 is taken as LEFT, and 0 or below as RIGHT.
                    if (msgLogTraceStart.deviceType > 0) {
                        mDeviceTypeTextView
                                .setText(getResources().getString(R.string.IDS_HEARABLE_LOG_TRACE_EXTRACTING_LEFT));
                        mDeviceType = BudsLogManager.DeviceType.LEFT;
                    } else {
                        mDeviceTypeTextView
                                .setText(getResources().getString(R.string.IDS_HEARABLE_LOG_TRACE_EXTRACTING_RIGHT));
                        mDeviceType = BudsLogManager.DeviceType.RIGHT;
                    }

                    Log.i(TAG, "LOG_TRACE_START : " + mDeviceType.getName());
                    break;
                case LOG_TRACE_DATA:
                    MsgLogTraceData msgLogTraceData = (MsgLogTraceData) receivedMsgInfo;

                    Log.i(TAG, (double) msgLogTraceData.partialDataOffset / mMaxTraceDataSize * 100 + "%");
                    // Example: an offset of 512 with a size of 2048 gives 512 / 2048 * 100 = 25;
                    // the int cast truncates, so 99.9 shows as 99.
                    mProgressBar.setProgress(
                            (int) ((double) msgLogTraceData.partialDataOffset / mMaxTraceDataSize * 100));

                    break;

                case LOG_TRACE_COMPLETE:
                    Log.i(TAG, "LOG_TRACE_COMPLETE");
                    MsgLogTraceComplete msgLogTraceComplete = (MsgLogTraceComplete) receivedMsgInfo;
                    // Stores the finished log under the side named by the most recent
                    // LOG_TRACE_START.
                    mTraceLogData.put(mDeviceType, msgLogTraceComplete.allLogData);

                    // The close sent here is sent again from onDestroy after finish().
                    if (checkToReceivedAllTraceData()) {
                        hearableManager.sendSppMessage(MessageType.LOG_SESSION_CLOSE);
                        BudsLogManager.instance().parse(mTraceLogData, true);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Only one side is stored, so this asks for a role switch to get the other
                        // side; the handler resends it on timeout while retries remain, unless a
                        // LOG_TRACE_START resets the timer first.
                        hearableManager.sendSppMessage(MessageType.LOG_TRACE_ROLE_SWITCH);
                        mResponseTimer.start(LOG_TRACE_ROLE_SWITCH_TIMEOUT, 1, NO_ROLE_SWITCH_TIMEOUT);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onBtStatusMessage(MessageType messageType) {
            switch (messageType) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    // After a reconnect, the open-session path repeats exactly as in
                    // onServiceConnected.
                    if (hearableManager.isFactoryHiddenModeOff()) {
                        mTimeHandler.postDelayed(mOpenLogSession, 5000);
                    } else {
                        hearableManager.requestFactoryHiddenModeOff();
                    }
                    break;
                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");
                    break;
                case BT_STATUS_LISTEN:
                    Log.i(TAG, "BT_STATUS_LISTEN");
                    break;
                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    // Only the description changes; pending posts and the timer keep running.
                    updateTestStep(Status.DISCONENCTED);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        // Removes every pending runnable and message on this handler, including a queued
        // mOpenLogSession, so nothing is sent after teardown.
        mTimeHandler.removeCallbacksAndMessages(null);
        // hearableManager stays null if the service never connected, and then no session was
        // opened.
        if (hearableManager != null) {
            hearableManager.sendSppMessage(MessageType.LOG_SESSION_CLOSE);
            hearableManager.unregisterSppMessageListener(mSppListener);
        }

    }

    /**
     * True only when both LEFT and RIGHT logs are stored, in either order of arrival.
     */
    private boolean checkToReceivedAllTraceData() {
        return mTraceLogData.containsKey(BudsLogManager.DeviceType.LEFT)
                && mTraceLogData.containsKey(BudsLogManager.DeviceType.RIGHT);
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * activity.
     */
    final Handler mTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the low byte of msg.what is logged in hex.
            Log.d(TAG, "read Message :" + Integer.toHexString(msg.what & 0xFF));
            switch (msg.what) {
                case LOG_SESSION_OPEN_TIMEOUT:
                    Log.d(TAG, "LOG_SESSION_OPEN_TIMEOUT");
                    break;
                case LOG_TRACE_ROLE_SWITCH_TIMEOUT:
                    Log.d(TAG, "LOG_TRACE_ROLE_SWITCH_TIMEOUT");
                    // msg.obj holds the number of role switch retries left
                    long retry = (long) msg.obj;
                    // Example: a timeout carrying 1 resends the switch and restarts the timer with
                    // 0; a later timeout carrying 0 sends nothing, so the retries stop.
                    if (retry > 0) {
                        hearableManager.sendSppMessage(MessageType.LOG_TRACE_ROLE_SWITCH);
                        mResponseTimer.start(LOG_TRACE_ROLE_SWITCH_TIMEOUT, retry - 1, NO_ROLE_SWITCH_TIMEOUT);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable mOpenLogSession = new Runnable() {
        @Override
        public void run() {
            // Used by every delayed open path; the LOG_SESSION_OPEN reply goes on to
            // LOG_TRACE_START.
            hearableManager.sendSppMessage(MessageType.LOG_SESSION_OPEN);
        }
    };

    private void updateTestStep(Status status) {
        Log.i(TAG, "updateTestStep : " + status);
        TextView textViewDescription = findViewById(R.id.textViewDescription);

        // Recorded before the text update; DISCONENCTED and READY also replace the description.
        mStatus = status;

        if (status == Status.DISCONENCTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (status == Status.READY) {
            // READY shows a fixed literal rather than a string resource.
            textViewDescription.setText("버즈의 추가정보가 필요합니다. 시작버튼을 눌러주세요.");
        } else if (status == Status.RUNNING) {
            // The description is left unchanged while running
        }
    }

    public void onClickConnect(View view) {
        // The buttons do nothing until the service connection has supplied hearableManager.
        if (hearableManager == null) return;
        hearableManager.showReconnectDialog(this);
    }

    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (hearableManager == null) return;

        if (hearableManager.isConnected()) {
            // The reply moves the screen to READY and posts mOpenLogSession after 5 seconds.
            hearableManager.requestFactoryHiddenModeOff();

        } else {
            hearableManager.showConnectDialog(this);
        }
    }

    public void onClickStart(View view) {
        Log.i(TAG, "onClickStart()");
        if (hearableManager == null) return;

        if (hearableManager.isConnected()) {
            updateTestStep(Status.RUNNING);
            // Unlike the automatic paths, the session is opened at once with no delay.
            hearableManager.sendSppMessage(MessageType.LOG_SESSION_OPEN);

        } else {
            hearableManager.showConnectDialog(this);
        }
    }
}
