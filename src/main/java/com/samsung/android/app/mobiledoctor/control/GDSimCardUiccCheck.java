/*
 * Runs a UICC diagnostic on one SIM slot. It binds to a phone service, sends that service a raw
 * request message and turns the reply into a status string. Callers set the shared context with
 * setmContext and then call requestUicc. Binding leads to onServiceConnected, which posts
 * SIM_CHECK_START to mCheckingResultHandler, and that handler sends the request. The service
 * answers to mUiccServiceHandler, which maps the reply's error code to mSIMCardUiccCheckResult and
 * posts SIM_CHECKING; mSIMTestFinished is set after that. Both handlers run on the main looper and
 * share the result, the trial count and the static slot index.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import com.samsung.android.compat.SemCompat;

public class GDSimCardUiccCheck {
    private static final String TAG = "GDSimCardUiccCheck";
    /**
     * Compared against the int stored under "error" in the service's reply: 0 maps to "PASS", 11
     * to "NoSIM" and 43 to "FAIL", and any other value leaves the result at "NoTest".
     */
    public static final int UICC_RESULT_PASS = 0;
    public static final int UICC_RESULT_NO_SIM = 11;
    public static final int UICC_RESULT_FAIL = 43;
    /**
     * These two are posted to mUiccServiceHandler as message what codes, not read as reply values;
     * any what other than EVENT_SIM_COMPLETE on that handler leads to closeConnection.
     */
    public static final int UICC_RESULT_EXCEPTION = 9999;
    public static final int UICC_RESULT_TIME_OUT = 9998;

    /**
     * What code of the request message; mUiccServiceHandler treats only messages with this what as
     * a service reply.
     */
    private static final int EVENT_SIM_COMPLETE = 0;
    private static final int OEM_FUNCTION_ID_UICC = 21;
    public static final int OEM_UICC_DIAGNOSTICS = 24;

    /**
     * Static, so every instance shares the context and the slot index; setmContext must run before
     * requestUicc because the binding paths read mContext.
     */
    private static Context mContext = null;
    private static int mSlotIndex;

    private Messenger mServiceMessenger = null;
    /**
     * What codes for mCheckingResultHandler: START sends the request, CHECKING polls the result
     * and FINISH stops the cycle or times it out.
     */
    private final int SIM_CHECK_START = 3;
    private final int SIM_CHECK_FINISH = 5;
    private final int SIM_CHECKING = 4;
    /**
     * Holds one of "NoTest", "PASS", "FAIL" or "NoSIM"; "NoTest" means no usable reply has arrived
     * yet, and it is the value the polling waits on.
     */
    public String mSIMCardUiccCheckResult = "NoTest";
    public boolean mSIMTestFinished = false;
    /**
     * Counts SIM_CHECKING reposts while the result is still "NoTest"; the count is capped at 7.
     */
    private int mTrialCount = 0;
    public boolean mConnectionService = false;
    private Messenger mSvcModeMessenger;

    /**
     * Field initializers run before this body, so mUiccServiceHandler already exists when it is
     * wrapped here.
     */
    public GDSimCardUiccCheck() {
        // Replies from the phone service are delivered to mUiccServiceHandler
        mSvcModeMessenger = new Messenger(mUiccServiceHandler);
    }

    public void setmContext(Context mContext) {
        GDSimCardUiccCheck.mContext = mContext;
    }

    /**
     * Resets the poll state before binding so a result from an earlier run is not read as this
     * one's; the result arrives asynchronously, not when this method returns.
     */
    public void requestUicc(int slotIndex) {
        Log.i("GDSimCardUiccCheck", "requestUicc!!!");
        mTrialCount = 0;
        mSIMCardUiccCheckResult = "NoTest";
        mSlotIndex = slotIndex;
        Log.i("GDSimCardUiccCheck", "requestUicc!!! mSlotIndex is " + mSlotIndex);
        connectToRilService(mContext, mSlotIndex);
    }

    /**
     * On API 30 and up, binds as the user obtained by calling UserHandle.semOf(0) through
     * reflection; if the reflection fails, the handle stays null and is still passed. Any
     * Exception or Error from that path, and any lower API level, falls back to a plain
     * bindService through oldbBinding.
     */
    public void connectToRilService(Context context, int slotIndex) {
        Log.d("GDSimCardUiccCheck", "connect To Secphone service");
        GDSimCardUiccCheck.mSlotIndex = slotIndex;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                UserHandle userHandle =null;
                try {
                    userHandle = (UserHandle) Class.forName("android.os.UserHandle").getMethod("semOf", int.class).invoke(null, 0);
                }catch(Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                Log.i("GDSimCardUiccCheck", "SlotIndex is " + mSlotIndex);
                // Slot 0 binds the first service; every other index, negatives included, binds the
                // second.
                if (mSlotIndex == 0) {
                    intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
                } else {
                    intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService2");
                }
                SemCompat.semBindServiceAsUser(context, intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE, userHandle);
                Log.i("GDSimCardUiccCheck", "connect To Ril service binding");
            } else {
                Log.i("GDSimCardUiccCheck", "old connect To Ril service");
                oldbBinding(mSlotIndex);
            }
        } catch (Exception e) {
            Log.e("GDSimCardUiccCheck", "bind exception");
            e.printStackTrace();
            oldbBinding(mSlotIndex);
        } catch (Error e) {
            Log.e("GDSimCardUiccCheck", "bind error");
            e.printStackTrace();
            oldbBinding(mSlotIndex);
        }
    }

    /**
     * Makes the same slot-to-service choice as above, but binds through the static mContext with
     * no user handle and ignores any context passed to connectToRilService.
     */
    private void oldbBinding(int slotId) {
        Log.i("GDSimCardUiccCheck", "oldbBinding");
        Intent intent = new Intent();
        Log.i("GDSimCardUiccCheck", "SlotIndex is " + slotId);
        if (slotId == 0) {
            intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
        } else {
            intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService2");
        }
        mContext.bindService(intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Puts the request bytes under "request" in the message's existing bundle and sets replyTo so
     * the service's answer reaches mUiccServiceHandler. Needs mServiceMessenger, which
     * onServiceConnected sets; a RemoteException is only logged, so no reply and no SIM_CHECKING
     * follow.
     */
    private void invokeOemRilRequestRaw(byte[] oemReq, Message result) {
        Bundle data = result.getData();
        data.putByteArray("request", oemReq);
        result.setData(data);

        result.replyTo = mSvcModeMessenger;
        try {
            mServiceMessenger.send(result);
        } catch (RemoteException e) {
            Log.e("GDSimCardUiccCheck", e.getMessage());
        }
    }

    /**
     * Reached from mUiccServiceHandler for any what code that is not a reply. It unbinds and then
     * posts UICC_RESULT_EXCEPTION back to that handler after 1.5 s; if unbindService throws, for
     * example when nothing is bound, the post is skipped.
     */
    private void closeConnection() {
        try {
            mContext.unbindService(mSecPhoneServiceConnection);
            mUiccServiceHandler.sendEmptyMessageDelayed(UICC_RESULT_EXCEPTION, 1500);
        } catch (Exception e) {
            Log.d("GDSimCardUiccCheck", e.getMessage());
        }
    }

    /**
     * Clears the result and the finished flag before sending, so the polling waits for this reply.
     * The request is four bytes: OEM_FUNCTION_ID_UICC, then OEM_UICC_DIAGNOSTICS, then 0 and 4.
     */
    private void getOemData() {
        mSIMCardUiccCheckResult = "NoTest";
        mSIMTestFinished = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(OEM_FUNCTION_ID_UICC);
            dos.writeByte(OEM_UICC_DIAGNOSTICS);
            dos.writeByte(0);
            dos.writeByte(4);
        } catch (Exception e) {
            Log.d("GDSimCardUiccCheck", e.getMessage());
            return;
        }
        byte[] oemReq = baos.toByteArray();
        invokeOemRilRequestRaw(oemReq, mUiccServiceHandler.obtainMessage(EVENT_SIM_COMPLETE));
        try {
            dos.close();
            baos.close();
        } catch (IOException e) {
            Log.d("GDSimCardUiccCheck", e.getMessage());
        }

    }

    public ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            Log.d("GDSimCardUiccCheck", "onServiceConnected()");
            // Posting SIM_CHECK_START here, rather than calling getOemData directly, runs the
            // request from mCheckingResultHandler, which checks mConnectionService first.
            mServiceMessenger = new Messenger(binder);
            mConnectionService = true;
            mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECK_START, 0);
            return;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the messenger and cancels any pending SIM_CHECK_FINISH; any SIM_CHECK_START
            // handled afterwards skips the request because mConnectionService is false.
            Log.d("GDSimCardUiccCheck", "onServiceDisconnected()");
            mServiceMessenger = null;
            mConnectionService = false;
            mCheckingResultHandler.removeMessages(SIM_CHECK_FINISH);
            mCheckingResultHandler.removeCallbacks(null);
        }
    };
    public Handler mUiccServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Bundle.getInt returns 0 when the "error" key is absent, so a reply with no error
            // entry counts as a pass.
            if (msg.what == EVENT_SIM_COMPLETE) {
                int mError;
                mError = msg.getData().getInt("error");
                Log.i("GDSimCardUiccCheck", msg.getData().toString());
                if (mError == UICC_RESULT_PASS) {
                    Log.i("GDSimCardUiccCheck", " UICC_RESULT_PASS ");
                    mSIMCardUiccCheckResult = "PASS";
                    mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECKING, 0);
                } else if (mError == UICC_RESULT_FAIL) {
                    Log.i("GDSimCardUiccCheck", " UICC_RESULT_FAIL ");
                    mSIMCardUiccCheckResult = "FAIL";
                    mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECKING, 0);
                } else if (mError == UICC_RESULT_NO_SIM) {
                    Log.i("GDSimCardUiccCheck", " UICC_RESULT_NO_SIM ");
                    mSIMCardUiccCheckResult = "NoSIM";
                    mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECKING, 0);
                } else {
                    Log.i("GDSimCardUiccCheck", "other value!");
                    mCheckingResultHandler.removeMessages(SIM_CHECK_FINISH);
                    mCheckingResultHandler.removeCallbacks(null);
                }
            } else {
                closeConnection();
            }

        }
    };

    /**
     * Uses the passed context and then nulls the connection and the messenger; a second call skips
     * the block because the connection is null. Unbind failures are ignored.
     */
    public void unbindSecPhoneService(Context context) {
        Log.i("GDSimCardUiccCheck", "unbindSecPhoneService()");
        if (mSecPhoneServiceConnection != null) {
            try {
                Log.i("GDSimCardUiccCheck", "unbindSecPhoneService() mSecPhoneServiceConnection != null");
                context.unbindService(mSecPhoneServiceConnection);
            } catch (Exception e) {
            }
            mSecPhoneServiceConnection = null;
            mServiceMessenger = null;
        }
    }

    /**
     * Slots 0 and 1 are handled the same way: the test is marked finished, SIM_CHECK_FINISH is
     * scheduled after 1 s to cancel leftover messages, and the trial count is reset. Any other
     * slot only logs, leaving mSIMTestFinished false.
     */
    private void checkingTestFinished(int slotIndex) {
        Log.i("GDSimCardUiccCheck", "Slot " + mSlotIndex + " Test  has been finished");
        if (slotIndex == 0) {
            mSIMTestFinished = true;
            mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECK_FINISH, 1000);
            mTrialCount = 0;
        } else if (slotIndex == 1) {
            mSIMTestFinished = true;
            mCheckingResultHandler.sendEmptyMessageDelayed(SIM_CHECK_FINISH, 1000);
            mTrialCount = 0;
        } else {
            Log.i("GDSimCardUiccCheck", "other sim slot : " + mSlotIndex);
        }
    }

    private void sendMessages(int what, int sec) {
        mCheckingResultHandler.sendEmptyMessageDelayed(what, sec);
    }

    private void checkingResultHandlerRemove(int what) {
        mCheckingResultHandler.removeMessages(what);
    }

    // Starts the UICC request and polls for its result
    private Handler mCheckingResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("GDSimCardUiccCheck", "mCheckingResultHandler()");
            switch (msg.what) {
                case SIM_CHECKING:
                    // Example: with the result still "NoTest" and mTrialCount at 0, seven visits
                    // repost at 1 s intervals and raise the count to 7; the eighth visit posts
                    // SIM_CHECK_FINISH and resets the count to 0.
                    if (mSIMCardUiccCheckResult.contentEquals("NoTest")) {
                        Log.i("GDSimCardUiccCheck", "mSIMCardUiccCheckResult NoTest mSlotIndex : " + mSlotIndex + "mTrialCount : " + mTrialCount);
                        if (mTrialCount < 7) {
                            sendMessages(SIM_CHECKING, 1000);
                            mTrialCount++;
                        } else {
                            sendMessages(SIM_CHECK_FINISH, 1000);
                            mTrialCount = 0;
                            break;
                        }
                    } else {
                        if (!mSIMCardUiccCheckResult.contentEquals("NoTest")) {
                            checkingTestFinished(mSlotIndex);
                        }
                    }
                    break;
                case SIM_CHECK_START:
                    Log.i("GDSimCardUiccCheck", "SIM_CHECK_START Slot = " + mSlotIndex);
                    // Without a live connection the request is not sent and nothing further is
                    // posted.
                    if (mConnectionService) {
                        getOemData();
                    } else {
                        Log.i("GDSimCardUiccCheck", "SIM_CHECK_START ELSE");
                    }
                    break;
                case SIM_CHECK_FINISH:
                    // A count of 7 or more posts UICC_RESULT_TIME_OUT to mUiccServiceHandler,
                    // which unbinds; otherwise pending start and poll messages are cancelled so
                    // the cycle ends.
                    if (mTrialCount >= 7) {
                        Log.i("GDSimCardUiccCheck", "TIME_OUT!! NO Response");
                        mUiccServiceHandler.sendEmptyMessageDelayed(UICC_RESULT_TIME_OUT, 1000);
                        mTrialCount = 0;
                    } else {
                        Log.i("GDSimCardUiccCheck", "mTrialCount : " + mTrialCount);
                        checkingResultHandlerRemove(SIM_CHECK_START);
                        checkingResultHandlerRemove(SIM_CHECKING);
                        mCheckingResultHandler.removeCallbacks(null);
                    }
                    break;
            }
        }
    };

}
