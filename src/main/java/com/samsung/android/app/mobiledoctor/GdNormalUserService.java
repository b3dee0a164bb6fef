/*
 * Bound service that hands out an IGdNormalUserInterface binder. Its createLog passes the verbose
 * flag to RepairLogManager.copyLog and always returns true; basicTypes does nothing.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class GdNormalUserService extends Service {
    private static final String TAG = "GdNormalUserService";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IGdNormalUserInterface.Stub mBinder = new IGdNormalUserInterface.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        @Override
        public boolean createLog(boolean isVerbose) throws RemoteException {
            Log.i(TAG, "createLog");
            // The field is final and set during construction, so it is already assigned by the
            // time a bound client can call this.
            if (mRepairLogManager != null) {
                mRepairLogManager.copyLog(isVerbose);
            }
            return true;
        }
    };

    private final RepairLogManager mRepairLogManager = new RepairLogManager();
}
