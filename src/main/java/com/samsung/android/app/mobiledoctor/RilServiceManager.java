/*
 * Binds to com.sec.phone's SecPhoneService and sends it raw OEM RIL requests through a Messenger,
 * with replies coming back to a local Handler. connectToRilService has to run first. The
 * ServiceConnection stores the service Messenger once the bind completes and clears it on
 * disconnect, so a request sent outside that window is logged and dropped. CPLogMessage builds its
 * request bytes with OemCommands and tags the message with what code 1100. The service answers
 * through mSvcModeMessenger, which wraps _phoneLogHandler, and the handler logs success when the
 * reply's error value is 0.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.utils.OemCommands;

public class RilServiceManager {

    private static final String TAG = "RilServiceManager";
    private Context mContext;
    /**
     * This is null until onServiceConnected runs and again after onServiceDisconnected, which is
     * why invokeOemRilRequestRaw checks it before sending.
     */
    Messenger mServiceMessenger;

    private OemCommands mOem;

    public RilServiceManager(Context context) {
        mContext = context;

    }

    public void connectToRilService() {
        Log.i(TAG, "connect To Ril service");
        Intent intent = new Intent();
        intent.setClassName("com.sec.phone", "com.sec.phone.SecPhoneService");
        mContext.bindService(intent, mSecPhoneServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void CPLogMessage() {
        Log.w(TAG, "CPLogMessage Create!!!!!");
        try  {
            mOem = new OemCommands();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mOem != null) {
                Log.w(TAG, "CPLogMessage invokeOemRilRequestRaw!!!!!");
                invokeOemRilRequestRaw(mOem.setSysDumpFuncTag(), _phoneLogHandler.obtainMessage(1100));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeOemRilRequestRaw(byte[] oemReq, Message result) {
        Log.e(TAG, "invokeOemRilRequestRaw");
        // The request bytes go into the message's own Bundle under the "request" key, and replyTo
        // tells the service which Messenger should get the answer.
        Bundle data = result.getData();
        data.putByteArray("request", oemReq);
        result.setData(data);
        result.replyTo = mSvcModeMessenger;
        try {
            if (mServiceMessenger != null) {
                mServiceMessenger.send(result);
            } else {
                Log.i(TAG, "mServiceMessenger is null");
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    /**
     * The no-argument Handler constructor takes the looper of the thread that builds this manager,
     * so that thread must have one.
     */
    private Handler _phoneLogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1100) {
                // A reply with no "error" key gives 0 from getInt, and this code counts that as
                // success.
                int error = msg.getData().getInt("error");
                Log.e(TAG, msg.getData().toString());
                String status;
                if (error == 0) {
                    status = "SUCCESS";
                } else {
                    status = "FAIL";
                }
                if (error == 0) {
                    Log.i(TAG, "QUERY_MODEMLOG_START");
                } else {
                    Log.e(TAG, "QUERY_MODEMLOG_ERROR " + status + " / code =" + error);
                }
            }
        }
    };

    private ServiceConnection mSecPhoneServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comSec, IBinder iBinderSec) {
            Log.i(TAG, "phone service connected");
            mServiceMessenger = new Messenger(iBinderSec);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "phone service disconnected");
            mServiceMessenger = null;
        }
    };

    /**
     * This must stay after _phoneLogHandler: field initializers run in textual order, and moving
     * it earlier would wrap a still-null handler.
     */
    private Messenger mSvcModeMessenger = new Messenger(_phoneLogHandler);

}
